/*
 * Declares the settings every service shares, each pairing a configuration key with an optional
 * default that is stored as a string. The builder copies the non-null defaults into the
 * configuration defaults, and a `null` default leaves the key with no default at that level.
 */
package com.jalrenor.sysconfig;

public enum CommonServiceSettings implements ServiceSetting {

    NODE_ID("node.id", null),
    NODE_IP("node.ip", null),
    LOGGING_USE_JSON_CONSOLE_APPENDERS("logging.enableJsonConsoleLogAppenders", false),
    // No default, so the builder's flag is the default.
    CONFIG_SPRING_UNREGISTERED_LOOKUP_ENABLED("config.spring.unregisteredLookup.enabled", null),

    MULTI_TENANT_ENABLED("multiTenant.enabled", false),
    MULTI_TENANT_META_TENANT_ID("multiTenant.metaTenantId", ""),

    DATABASE_TYPE("database.type", null),
    DATABASE_URL("database.url", null),
    DATABASE_USER("database.username", null),
    DATABASE_PASSWORD("database.password", null),
    DATABASE_DRIVER("database.driver", null),
    TOMCAT_CONNECTOR_MAX_THREADS("tomcat.connector.maxThreads", null),
    TOMCAT_MAINTENANCE_CONNECTOR_PORT("tomcat.maintenanceConnector.port", null),
    TOMCAT_MAINTENANCE_CONNECTOR_MAX_THREADS("tomcat.maintenanceConnector.maxThreads", null),
    TOMCAT_MAINTENANCE_CONNECTOR_ACCEPT_COUNT("tomcat.maintenanceConnector.acceptCount", null),
    DATABASE_MAX_OPEN_CONNECTIONS("database.maxOpenConnections", null),
    DATABASE_MAX_IDLE_CONNECTIONS("database.maxIdleConnections", null),
    DATABASE_MIN_EVICTABLE_IDLE_TIMEMILLIS("database.minEvictableIdleTimeMillis", null),
    DATABASE_HIKARI_TRANSACTION_ISOLATION("database.hikari.transactionIsolation", null),
    DATABASE_HIKARI_KEEPALIVE_TIME("database.hikari.keepaliveTime", null),
    ;

    private final String name;
    private final String defaultValue;

    /**
     * Takes `Object` so that literals like `false` can be passed directly.
     */
    CommonServiceSettings(String name, Object defaultValue) {
        this.name = name;
        // `toString()` turns `false` into "false". A `null` stays `null`, so the builder skips the
        // setting when it collects defaults.
        this.defaultValue = defaultValue == null ? null : defaultValue.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
}
