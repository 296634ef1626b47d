/*
 * Fluent builder that collects settings, explicit defaults, a home directory or fallback, and
 * system YAML and environment-variable sources, then assembles a `ServiceEnvironment` subclass.
 * The second type parameter is the concrete builder type, so chained calls keep returning the
 * subclass. `build` picks the home directory, merges setting defaults with explicit defaults,
 * builds the configuration, and resolves the unregistered-lookup flag and mapping. It then
 * instantiates the result type and initializes its lookup.
 */
package com.jalrenor.sysconfig;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Binds {@link SysConfig.Builder} to a {@link ServiceEnvironment}.
 * A configuration hierarchy is build, it contains all service's settings, for example:
 *
 * <pre>{@code
 *      artifactory:
 *        node:
 *          id: art-1
 * }</pre>
 *
 */
@Getter
public class ServiceEnvironmentBuilder<T extends ServiceEnvironment, B extends ServiceEnvironmentBuilder<T, B>> {

    protected final String serviceName;
    protected final List<ServiceSetting> settings = new ArrayList<>();
    /**
     * Explicit defaults. In `build` these override setting defaults that have the same key.
     */
    protected final Map<String, String> defaults = new HashMap<>();
    protected final SysConfig.Builder configBuilder = new SysConfig.Builder();
    protected final Class<T> resultType;

    protected String homeDirectory;
    /**
     * Supplier that is evaluated only inside `build`, and only when no home directory can be found
     * otherwise.
     */
    protected Supplier<String> fallbackHomeDirectory;
    /**
     * Used only when the configuration holds no value for
     * `CONFIG_SPRING_UNREGISTERED_LOOKUP_ENABLED`.
     */
    protected boolean unregisteredPropertyLookupBuilderDefault;
    protected UnaryOperator<String> propertyNameToKey;

    public ServiceEnvironmentBuilder(String serviceName, Class<T> serviceEnvironmentClass) {
        this.serviceName = serviceName;
        this.resultType = serviceEnvironmentClass;
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B withHome(String jfrogProductHomeDir) {
        this.homeDirectory = jfrogProductHomeDir;
        return self();
    }

    public B withSystemYaml(File systemYamlFile) {
        configBuilder.withSystemYaml(systemYamlFile);
        return self();
    }

    public B withSystemYaml(InputStream systemYamlStream) {
        configBuilder.withSystemYaml(systemYamlStream);
        return self();
    }

    public B withMockEnvVars(Map<String, String> envVars) {
        configBuilder.withMockEnvVars(envVars);
        return self();
    }

    public B withSecretKeyMatcher(SysConfig.SecretKeyMatcher secretKeyMatcher) {
        configBuilder.withSecretKeyMatcher(secretKeyMatcher);
        return self();
    }

    /**
     * Empties only the explicit defaults; defaults carried by settings still apply in `build`.
     */
    public B clearDefaults() {
        defaults.clear();
        return self();
    }

    public B withDefaults(Map<String, String> defaults) {
        if (defaults != null) {
            this.defaults.putAll(defaults);
        }
        return self();
    }

    public B withCommonSettings() {
        return withSettings(CommonServiceSettings.values());
    }

    public B withSettings(ServiceSetting[] settings) {
        if (settings != null) {
            // Appends without removing duplicates. `List.of` throws `NullPointerException` if the
            // array holds a `null` element.
            this.settings.addAll(List.of(settings));
        }
        return self();
    }

    /**
     * Temp fallback home directory is used in case no home directory is set and no product home is defined
     * (jf.product.home system property or JF_PRODUCT_HOME env var).
     */
    public B withTempFallbackHomeDirectory(boolean enabled) {
        // The temp directory path is computed at build time, for example "<tmpdir>/artifactory".
        return withFallbackHomeDirectory(enabled, () -> Paths.get(System.getProperty("java.io.tmpdir"), serviceName).toString());
    }

    /**
     * @see #withTempFallbackHomeDirectory
     */
    public B withFallbackHomeDirectory(boolean enabled, String fallbackHomeDirectory) {
        return withFallbackHomeDirectory(enabled, () -> fallbackHomeDirectory);
    }

    public B withFallbackHomeDirectory(boolean enabled, Supplier<String> homeDirectorySupplier) {
        // Passing `false` leaves any previously set supplier in place rather than clearing it.
        if (enabled) {
            this.fallbackHomeDirectory = homeDirectorySupplier;
        }
        return self();
    }

    /**
     * Enables lookup into config.get("<serviceName>.<propertyName>") when @Property key is not in {@link ServiceSetting} list.
     */
    public B withUnregisteredPropertyLookupEnabled(boolean enabled) {
        this.unregisteredPropertyLookupBuilderDefault = enabled;
        return self();
    }

    /**
     * Custom mapping from Spring property key to config key (used only when unregistered lookup is enabled).
     */
    public B withPropertyNameToKey(UnaryOperator<String> propertyNameToKey) {
        this.propertyNameToKey = propertyNameToKey;
        return self();
    }

    /**
     * An empty env var is returned as "" rather than null, and counts as not defined.
     */
    public static boolean detectJfrogProductHomeNotDefined() {
        String productHome = detectJfrogProductHome();
        // Treats both a missing value and an empty one as not defined.
        return productHome == null || productHome.isEmpty();
    }

    public static String detectJfrogProductHome() {
        String result = System.getProperty("jf.product.home");
        // The system property wins. The environment variable is read only when the property is
        // `null` or empty.
        if (result == null || result.isEmpty()) {
            result = System.getenv("JF_PRODUCT_HOME");
        }
        return result;
    }

    @SneakyThrows
    public T build() {
        String homeDir = homeDirectory;
        if (fallbackHomeDirectory != null) {
            // The fallback applies only when a supplier exists, no explicit home is set, and
            // neither the property nor the variable gives a product home.
            if ((homeDir == null || homeDir.isEmpty()) && detectJfrogProductHomeNotDefined()) {
                homeDir = fallbackHomeDirectory.get();
            }
        }

        // Setting defaults go in first, and explicit defaults overwrite them. For example,
        // `MULTI_TENANT_ENABLED` contributes "false", and `withDefaults` with
        // "multiTenant.enabled" set to "true" leaves "true".
        Map<String, String> configDefaults = new HashMap<>();
        for (ServiceSetting setting : settings) {
            if (setting.getDefaultValue() != null) {
                configDefaults.put(setting.getName(), setting.getDefaultValue());
            }
        }
        configDefaults.putAll(defaults);

        SysConfig config = configBuilder
                .withHome(homeDir)
                .withDefaults(configDefaults)
                .build();

        // A configured value overrides the builder flag. The flag is the fallback because this
        // setting has no default.
        boolean unregisteredPropertyLookupEnabled = CommonServiceSettings.CONFIG_SPRING_UNREGISTERED_LOOKUP_ENABLED
                .asBoolean(config, serviceName, unregisteredPropertyLookupBuilderDefault);
        UnaryOperator<String> nameToKey = propertyNameToKey != null
                ? propertyNameToKey
                : propertyName -> serviceName + "." + propertyName;

        // Requires a public (`String`, `Collection`, `SysConfig`) constructor on the result type.
        // `@SneakyThrows` lets reflection's checked exceptions escape undeclared.
        T environment = resultType.getConstructor(String.class, Collection.class, SysConfig.class)
                .newInstance(serviceName, settings, config);
        // Must run after construction, because the constructor leaves lookup disabled.
        environment.initUnregisteredPropertyLookup(unregisteredPropertyLookupEnabled, nameToKey);
        return environment;
    }
}
