/*
 * Tests ServiceEnvironmentBuilder through the environments it builds and the config they hold.
 * Most tests start from a shared builder with a temporary home, an in-memory YAML and an empty
 * mock environment, then override one setting. They assert how keys are resolved: the service
 * section before the top level, env vars before YAML, and YAML before defaults. They also cover
 * how the home directory is found, multi-tenancy, Spring property lookup and the masking of secret
 * values.
 */
package com.jalrenor.sysconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.sysconfig.spring.JfrogConfigPropertySource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceEnvironmentBuilderTest {

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards.
     */
    @TempDir
    File home;

    /**
     * Holds only the three-argument constructor and is used to check that build returns the
     * requested result type.
     */
    public static class MyEnvironment extends ServiceEnvironment {
        public MyEnvironment(String serviceName, Collection<ServiceSetting> settings, SysConfig config) {
            super(serviceName, settings, config);
        }
    }

    /**
     * The empty mock env vars keep the real process environment from supplying JF_ values, because
     * SysConfig.get reads env vars first.
     */
    private ServiceEnvironmentBuilder<ServiceEnvironment, ?> builder(String yaml) {
        return new ServiceEnvironmentBuilder<>("svc", ServiceEnvironment.class)
                .withHome(home.getPath())
                .withSystemYaml(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)))
                .withMockEnvVars(Map.of())
                .withCommonSettings();
    }

    @Test
    void buildsEnvironmentOfTheResultType() {
        MyEnvironment environment = new ServiceEnvironmentBuilder<>("svc", MyEnvironment.class)
                .withHome(home.getPath())
                .withCommonSettings()
                .build();
        assertInstanceOf(MyEnvironment.class, environment);
        assertEquals("svc", environment.getServiceName());
        // withCommonSettings registers node.id among the settings.
        assertTrue(environment.getSettings().containsKey("node.id"));
    }

    @Test
    void readsServiceSectionBeforeTopLevelAndEnvBeforeYaml() {
        // The YAML flattens to svc.node.id=a, node.id=b, node.ip=c and
        // database.maxIdleConnections=5.
        SysConfig config = builder("svc: {node: {id: a}}\nnode: {id: b, ip: c}\ndatabase: {maxIdleConnections: 5}")
                .withMockEnvVars(Map.of("JF_NODE_IP", "d"))
                .build().getConfig();
        assertEquals("a", CommonServiceSettings.NODE_ID.asString(config, "svc"));
        // svc.node.ip is found nowhere, so node.ip is read next, and its env var JF_NODE_IP="d"
        // wins over the YAML's "c".
        assertEquals("d", CommonServiceSettings.NODE_IP.asString(config, "svc"));
        assertEquals("fallback", CommonServiceSettings.DATABASE_URL.asString(config, "svc", "fallback"));
        // The YAML number 5 is kept as the text "5".
        assertEquals("5", CommonServiceSettings.DATABASE_MAX_IDLE_CONNECTIONS.asString(config, "svc"));
    }

    @Test
    void explicitDefaultsOverrideSettingDefaultsAndClearOnlyThemselves() {
        ServiceEnvironmentBuilder<ServiceEnvironment, ?> builder = builder("database: {type: x}")
                .withDefaults(Map.of("multiTenant.enabled", "true", "database.type", "y"));
        SysConfig config = builder.build().getConfig();
        assertTrue(CommonServiceSettings.MULTI_TENANT_ENABLED.asBoolean(config, "svc", false));
        // SysConfig.get prefers the YAML over the defaults, so "x" beats the default "y".
        assertEquals("x", CommonServiceSettings.DATABASE_TYPE.asString(config, "svc"));

        config = builder.clearDefaults().build().getConfig();
        // After clearDefaults the explicit map is gone, but the setting's own default still
        // answers "false" rather than null.
        assertEquals("false", CommonServiceSettings.MULTI_TENANT_ENABLED.asString(config, "svc"));
    }

    @Test
    void homeComesFromProductHomeThenFallback() {
        // Saved so that the finally block can restore the JVM-wide property for other tests.
        String saved = System.getProperty("jf.product.home");
        try {
            File productHome = new File(home, "product");
            System.setProperty("jf.product.home", productHome.getPath());
            ServiceEnvironment environment = new ServiceEnvironmentBuilder<>("svc", ServiceEnvironment.class)
                    .withFallbackHomeDirectory(true, new File(home, "fallback").getPath())
                    .build();
            // The log directory is the product home plus var/log.
            assertEquals(new File(productHome, "var/log").getAbsolutePath(), environment.getLogDirectory());

            // The build sets JF_PRODUCT_HOME empty, which counts as not defined.
            System.clearProperty("jf.product.home");
            environment = new ServiceEnvironmentBuilder<>("svc", ServiceEnvironment.class)
                    .withFallbackHomeDirectory(true, () -> new File(home, "fallback").getPath())
                    .build();
            assertEquals(new File(home, "fallback/var/log").getAbsolutePath(), environment.getLogDirectory());
            // With no home and no fallback, building is expected to throw IllegalStateException.
            assertThrows(IllegalStateException.class,
                    () -> new ServiceEnvironmentBuilder<>("svc", ServiceEnvironment.class).build());
        } finally {
            // clearProperty is used because System.setProperty throws NullPointerException on a
            // null value.
            if (saved == null) {
                System.clearProperty("jf.product.home");
            } else {
                System.setProperty("jf.product.home", saved);
            }
        }
    }

    @Test
    void readsMultiTenancy() {
        // Both values are read from the svc section, svc.multiTenant.enabled and
        // svc.multiTenant.metaTenantId.
        ServiceEnvironment environment = builder("svc: {multiTenant: {enabled: true, metaTenantId: t1}}").build();
        assertTrue(environment.isMultiTenant());
        assertEquals("t1", environment.getMetaTenantId());
    }

    @Test
    void propertySourceResolvesRegisteredSettingsOnly() {
        JfrogConfigPropertySource source = new JfrogConfigPropertySource(builder("node: {id: n1}\nsvc: {other: o}").build());
        assertEquals("n1", source.getProperty("node.id"));
        // A registered setting with no value resolves to its default text.
        assertEquals("false", source.getProperty("multiTenant.enabled"));
        // svc.other is present in the YAML but not registered, so it stays unresolved while lookup
        // of unregistered names is off.
        assertNull(source.getProperty("other"));
    }

    @Test
    void unregisteredLookupFollowsBuilderFlagUnlessConfigSaysOtherwise() {
        String yaml = "svc: {other: o}";
        assertEquals("o", new JfrogConfigPropertySource(builder(yaml)
                .withUnregisteredPropertyLookupEnabled(true).build()).getProperty("other"));
        // The config key config.spring.unregisteredLookup.enabled=false in the YAML overrides the
        // builder flag.
        assertNull(new JfrogConfigPropertySource(builder(yaml + "\nconfig: {spring: {unregisteredLookup: {enabled: false}}}")
                .withUnregisteredPropertyLookupEnabled(true).build()).getProperty("other"));
    }

    @Test
    void keyMapperChoosesTheKeyAndNullLeavesPropertyUnresolved() {
        ServiceEnvironment environment = builder("svc: {other: o}\nmapped: {other: m}")
                .withUnregisteredPropertyLookupEnabled(true)
                .withPropertyNameToKey(name -> name.startsWith("skip") ? null : "mapped." + name)
                .build();
        JfrogConfigPropertySource source = new JfrogConfigPropertySource(environment);
        // The mapper turns "other" into "mapped.other", so "m" is returned instead of svc.other's
        // "o".
        assertEquals("m", source.getProperty("other"));
        // The mapper returns null for names starting with "skip", and that name resolves to
        // nothing.
        assertNull(source.getProperty("skip.other"));
        // A second initUnregisteredPropertyLookup on a built environment is expected to throw.
        assertThrows(IllegalStateException.class, () -> environment.initUnregisteredPropertyLookup(false, null));
    }

    @Test
    void secretKeyMatcherMasksValuesInTheConfigText() {
        String text = builder("database: {password: s3cret, username: u}")
                .withSecretKeyMatcher(key -> key.contains("password"))
                .build().getConfig().toString();
        // SysConfig.toString writes **** for each key the matcher accepts, so the secret itself
        // never appears in the text.
        assertTrue(text.contains("database.password=****"), text);
        assertTrue(text.contains("database.username=u"), text);
        assertFalse(text.contains("s3cret"), text);
    }
}
