package com.jalrenor.sysconfig.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.sysconfig.ServiceEnvironment;
import com.jalrenor.sysconfig.ServiceEnvironmentBuilder;

import org.junit.jupiter.api.Test;

// Runs against the built jar (failsafe), whose manifest holds the version. Its package is not the
// library's, so the package is defined from the jar.
class ServiceVersionIT {

    @Test
    void serviceVersionIsTheJarsImplementationVersion() {
        ServiceEnvironment environment = new ServiceEnvironmentBuilder<>("svc", ServiceEnvironment.class)
                .withHome(System.getProperty("java.io.tmpdir"))
                .build();
        assertEquals(System.getProperty("project.version"), environment.getServiceVersion().getVersion());
    }
}
