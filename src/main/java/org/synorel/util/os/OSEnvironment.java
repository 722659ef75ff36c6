package org.synorel.util.os;

import java.util.Map;
import java.util.Properties;

/**
 * Access to the process environment.
 */
public final class OSEnvironment {

    private OSEnvironment() {
    }

    /**
     * @return a copy of the environment, one property a variable
     */
    public static Properties getEnvProps() {
        final Properties props = new Properties();
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            props.setProperty(entry.getKey(), entry.getValue());
        }
        return props;
    }

    public static String getEnvProperty(final String name) {
        return System.getenv(name);
    }
}
