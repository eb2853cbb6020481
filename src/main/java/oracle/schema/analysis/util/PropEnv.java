package oracle.schema.analysis.util;

/**
 * Settings read from a system property, else from the environment variable of the same name.
 */
public class PropEnv {

    /** The boolean setting name, or def when it is set nowhere */
    public static boolean getPropEnv(String name, boolean def) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
    }
}
