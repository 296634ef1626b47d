package com.jalrenor.sysconfig;

import com.jalrenor.sysconf.SysConfig;

/**
 * A setting of a service. Its name is the key passed to the config, read in the service's section
 * before the top level.
 */
public interface ServiceSetting {

    String getName();

    /**
     * The default in text form, or null when the setting has none.
     */
    String getDefaultValue();

    default String asString(SysConfig config, String serviceName, String defaultValue) {
        // For example, service "artifactory" and setting "node.id" read "artifactory.node.id", then
        // "node.id".
        return config.get(serviceName + "." + getName())
                .or(() -> config.get(getName()))
                .orElse(defaultValue);
    }

    default String asString(SysConfig config, String serviceName) {
        return asString(config, serviceName, getDefaultValue());
    }

    default boolean asBoolean(SysConfig config, String serviceName, boolean defaultValue) {
        String value = asString(config, serviceName, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
