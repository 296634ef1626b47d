/*
 * Builds a service environment for the service named by the first argument from the system YAML
 * file named by the second argument. It then adds that environment as the first property source of
 * a Spring StandardEnvironment, which gives it precedence over the system properties and env vars
 * Spring already holds. Each further argument is printed as Spring resolves it, followed by a few
 * values read straight from the environment and the config text.
 */
import com.jalrenor.sysconfig.ServiceEnvironment;
import com.jalrenor.sysconfig.ServiceEnvironmentBuilder;
import com.jalrenor.sysconfig.spring.JfrogConfigPropertySource;

import java.io.File;

import org.springframework.core.env.StandardEnvironment;

/**
 * Builds a service environment from a system YAML and prints properties as Spring resolves them.
 * Usage: Example SERVICE SYSTEM_YAML [PROPERTY...]
 */
public class Example {

    public static void main(String[] args) {
        // Fewer than two arguments make args[0] or args[1] throw ArrayIndexOutOfBoundsException.
        ServiceEnvironment environment = new ServiceEnvironmentBuilder<>(args[0], ServiceEnvironment.class)
                .withCommonSettings()
                .withSystemYaml(new File(args[1]))
                .withTempFallbackHomeDirectory(true)
                .withSecretKeyMatcher(key -> key.contains("password"))
                .build();
        StandardEnvironment spring = new StandardEnvironment();
        spring.getPropertySources().addFirst(new JfrogConfigPropertySource(environment));

        // Starts at 2 because the first two arguments are the service name and the YAML path.
        for (int i = 2; i < args.length; i++) {
            // Prints "null" when no property source resolves the name.
            System.out.println(args[i] + "=" + spring.getProperty(args[i]));
        }
        System.out.println("logDirectory=" + environment.getLogDirectory());
        System.out.println("multiTenant=" + environment.isMultiTenant());
        System.out.println("metaTenantId=" + environment.getMetaTenantId());
        // The version is null unless the classes are loaded from the built jar.
        System.out.println("version=" + environment.getServiceVersion().getVersion());
        // Keys containing "password" are printed as **** here.
        System.out.println(environment.getConfig());
    }
}
