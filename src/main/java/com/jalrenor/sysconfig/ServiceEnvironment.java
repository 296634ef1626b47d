/*
 * Holds one service's name, version, configuration, directory layout and registered settings, plus
 * the rule for reading properties that are not registered. The builder creates it reflectively
 * through the three-argument constructor and then calls `initUnregisteredPropertyLookup` exactly
 * once. Until that call, unregistered lookup is off and names map to "<serviceName>.<name>". A
 * second call throws.
 */
package com.jalrenor.sysconfig;

import com.jalrenor.sysconf.SysConfig;
import com.jalrenor.sysconf.SysLayout;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import lombok.Getter;

@Getter
public class ServiceEnvironment {

    private final String serviceName;
    private final ServiceVersion serviceVersion;
    /**
     * Keyed by setting name. When two settings share a name, the one added later replaces the
     * earlier one.
     */
    private final Map<String, ServiceSetting> settings = new HashMap<>();
    private final SysConfig config;
    private final SysLayout layout;

    private boolean unregisteredPropertyLookupEnabled;
    private UnaryOperator<String> propertyNameToKey;
    private boolean unregisteredPropertyLookupInitialized;

    public ServiceEnvironment(String serviceName, Collection<ServiceSetting> serviceSettings, SysConfig config) {
        // Derives the layout from the configuration's home directory and the service name.
        this(serviceName, serviceSettings, config, new SysLayout(config.getHomeDir().toFile(), serviceName));
    }

    public ServiceEnvironment(String serviceName, Collection<ServiceSetting> serviceSettings, SysConfig config, SysLayout layout) {
        this.serviceName = serviceName;
        this.serviceVersion = ServiceVersion.initVersion();
        this.config = config;
        this.layout = layout;

        // Default lookup is disabled unless initialized by ServiceEnvironmentBuilder.
        this.propertyNameToKey = defaultPropertyNameToKey();

        if (serviceSettings != null) {
            for (ServiceSetting setting : serviceSettings) {
                settings.put(setting.getName(), setting);
            }
        }
    }

    /**
     * Package-private and once-only. The flag set at the end makes any repeat call fail instead of
     * silently changing lookup behaviour after Spring has started reading properties.
     */
    void initUnregisteredPropertyLookup(boolean enabled, UnaryOperator<String> nameToKey) {
        if (unregisteredPropertyLookupInitialized) {
            throw new IllegalStateException("Unregistered property lookup already configured for " + serviceName);
        }
        this.unregisteredPropertyLookupEnabled = enabled;
        // A `null` mapping falls back to the service-name prefix, so `propertyNameToKey` is never
        // left `null`.
        this.propertyNameToKey = nameToKey != null ? nameToKey : defaultPropertyNameToKey();
        this.unregisteredPropertyLookupInitialized = true;
    }

    private UnaryOperator<String> defaultPropertyNameToKey() {
        // For example, service "artifactory" and property "node.id" give the key
        // "artifactory.node.id".
        return propertyName -> serviceName + "." + propertyName;
    }

    public String resolveConfigKeyForProperty(String propertyName) {
        return propertyNameToKey.apply(propertyName);
    }

    public String getLogDirectory() {
        return layout.getProductLog().getAbsolutePath();
    }

    public boolean isMultiTenant() {
        // Returns `false` when nothing configures the setting.
        return CommonServiceSettings.MULTI_TENANT_ENABLED.asBoolean(config, serviceName, false);
    }

    public String getMetaTenantId() {
        return CommonServiceSettings.MULTI_TENANT_META_TENANT_ID.asString(config, serviceName, "");
    }
}
