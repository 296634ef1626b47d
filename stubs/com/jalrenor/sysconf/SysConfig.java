/*
 * A small working stand-in for the config of the outside config library com.jalrenor.sysconf,
 * which no registry serves. It holds only the members that this project calls, and toString.
 */
package com.jalrenor.sysconf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

public class SysConfig {

    private final Map<String, String> envVars;
    private final Map<String, String> yaml;
    private final Map<String, String> defaults;
    private final SecretKeyMatcher secretKeyMatcher;
    private final Path homeDir;

    private SysConfig(Builder builder, Path homeDir) {
        this.envVars = builder.envVars;
        this.yaml = new HashMap<>(builder.yaml);
        this.defaults = builder.defaults;
        this.secretKeyMatcher = builder.secretKeyMatcher;
        this.homeDir = homeDir;
    }

    /**
     * The env var (key "a.b" reads JF_A_B), else the system YAML, else the defaults.
     */
    public Optional<String> get(String key) {
        String envValue = envVars.get("JF_" + key.toUpperCase(Locale.ROOT).replace('.', '_'));
        return Optional.ofNullable(envValue != null ? envValue : yaml.getOrDefault(key, defaults.get(key)));
    }

    public Path getHomeDir() {
        return homeDir;
    }

    /**
     * The YAML's and the defaults' keys, sorted, one "key=value" a line, secret values as ****.
     */
    @Override
    public String toString() {
        TreeSet<String> keys = new TreeSet<>(yaml.keySet());
        keys.addAll(defaults.keySet());
        return keys.stream()
                .map(key -> key + "=" + (secretKeyMatcher.matches(key) ? "****" : get(key).orElse(null)))
                .collect(Collectors.joining("\n"));
    }

    @FunctionalInterface
    public interface SecretKeyMatcher {
        boolean matches(String key);
    }

    public static class Builder {

        private final Map<String, String> yaml = new HashMap<>();
        private Map<String, String> envVars = System.getenv();
        private Map<String, String> defaults = new HashMap<>();
        private SecretKeyMatcher secretKeyMatcher = key -> false;
        private String home;

        public Builder withSystemYaml(File systemYamlFile) {
            try (InputStream in = new FileInputStream(systemYamlFile)) {
                return withSystemYaml(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public Builder withSystemYaml(InputStream systemYamlStream) {
            Map<?, ?> tree = new Yaml().load(systemYamlStream);
            if (tree != null) {
                flatten("", tree);
            }
            return this;
        }

        // Nested maps become dotted keys: a: {b: v} gives "a.b" = "v".
        private void flatten(String prefix, Map<?, ?> tree) {
            tree.forEach((name, value) -> {
                if (value instanceof Map) {
                    flatten(prefix + name + ".", (Map<?, ?>) value);
                } else if (value != null) {
                    yaml.put(prefix + name, value.toString());
                }
            });
        }

        /**
         * Replaces the real environment for values.
         */
        public Builder withMockEnvVars(Map<String, String> envVars) {
            this.envVars = new HashMap<>(envVars);
            return this;
        }

        public Builder withSecretKeyMatcher(SecretKeyMatcher secretKeyMatcher) {
            this.secretKeyMatcher = secretKeyMatcher;
            return this;
        }

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public Builder withDefaults(Map<String, String> defaults) {
            this.defaults = new HashMap<>(defaults);
            return this;
        }

        /**
         * The home given, else the jf.product.home system property, else the JF_PRODUCT_HOME env
         * var; an empty one counts as unset.
         */
        public SysConfig build() {
            String homeDir = Stream.of(home, System.getProperty("jf.product.home"), System.getenv("JF_PRODUCT_HOME"))
                    .filter(dir -> dir != null && !dir.isEmpty())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "No home directory: none given, and neither jf.product.home nor JF_PRODUCT_HOME is set"));
            return new SysConfig(this, Paths.get(homeDir));
        }
    }
}
