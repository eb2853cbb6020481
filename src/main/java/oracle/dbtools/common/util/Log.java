package oracle.dbtools.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger named after a class, with {@link #console(String)} for text meant for the user's terminal.
 */
public final class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void fine(String message) {
        logger.fine(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    /** Prints the message on standard output and logs it at fine level. */
    public void console(String message) {
        Console.instance().format("%s%n", message);
        logger.log(Level.FINE, message);
    }
}
