package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Warnings logged through java.util.logging under the name of the class that reports them.
 */
public class Logger {
    private Logger() {
    }

    public static void warn(Class<?> source, Throwable t) {
        java.util.logging.Logger.getLogger(source.getName()).log(Level.WARNING, t.getMessage(), t);
    }

    public static void warn(Class<?> source, String message) {
        java.util.logging.Logger.getLogger(source.getName()).warning(message);
    }
}
