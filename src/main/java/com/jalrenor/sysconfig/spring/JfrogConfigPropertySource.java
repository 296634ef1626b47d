/*
 * Adapts a `ServiceEnvironment` into a Spring property source named "jfrogEnvironment". Registered
 * settings resolve through their `ServiceSetting`. Other names are read directly from the
 * configuration after key mapping, but only when unregistered lookup is enabled.
 */
package com.jalrenor.sysconfig.spring;

import com.jalrenor.sysconfig.ServiceEnvironment;
import com.jalrenor.sysconfig.ServiceSetting;

import javax.annotation.Nonnull;

import org.springframework.core.env.PropertySource;

public class JfrogConfigPropertySource extends PropertySource<ServiceEnvironment> {

    public JfrogConfigPropertySource(ServiceEnvironment environment) {
        super("jfrogEnvironment", environment);
    }

    @Override
    public Object getProperty(@Nonnull String name) {

        ServiceEnvironment environment = getSource();
        ServiceSetting setting = environment.getSettings().get(name);
        if (setting != null) {
            return setting.asString(environment.getConfig(), environment.getServiceName());
        }

        // Returning `null` tells Spring this source lacks the property.
        if(!environment.isUnregisteredPropertyLookupEnabled()) {
            return null;
        }

        String key = environment.resolveConfigKeyForProperty(name);
        if (key == null) {
            return null;
        }
        // An absent configuration value also becomes `null`.
        return environment.getConfig().get(key).orElse(null);
    }
}
