package com.jalrenor.sysconfig;

import lombok.Getter;

/**
 * The version of the service, taken from the Implementation-Version in the jar's manifest.
 */
@Getter
public class ServiceVersion {

    // Null when the classes are not loaded from the built jar.
    private final String version = ServiceVersion.class.getPackage().getImplementationVersion();

    public static ServiceVersion initVersion() {
        return new ServiceVersion();
    }
}
