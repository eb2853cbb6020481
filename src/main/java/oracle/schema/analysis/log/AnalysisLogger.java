package oracle.schema.analysis.log;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Progress and diagnostic log of the analysis. The static calls write to the shared
 * analysis log; instances write under the name of the class that created them and
 * resolve messages from the analysis message bundle.
 */
public class AnalysisLogger {
    private static final Logger SHARED = Logger.getLogger("oracle.schema.analysis");
    private static final String BUNDLE = "oracle.schema.analysis.log.AnalysisMessages";
    private static final StringBuilder pending = new StringBuilder();

    private final Logger logger;

    private AnalysisLogger(Class<?> owner) {
        logger = Logger.getLogger(owner.getName());
    }

    public static AnalysisLogger createLogger(Class<?> owner) {
        return new AnalysisLogger(owner);
    }

    /** Logs the text held back by {@link #logNoLF(String)} followed by msg, as one line */
    public static void log(String msg) {
        String line;
        synchronized (pending) {
            line = pending.append(msg).toString();
            pending.setLength(0);
        }
        SHARED.info(line);
    }

    /** Ends the current line */
    public static void log() {
        log("");
    }

    /** Holds msg back until the line is ended by {@link #log(String)} */
    public static void logNoLF(String msg) {
        synchronized (pending) {
            pending.append(msg);
        }
    }

    public static void logDebug(String msg) {
        SHARED.fine(msg);
    }

    public static void logError(String msg) {
        SHARED.severe(msg);
    }

    public static void logWarn(String msg) {
        SHARED.warning(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warning(msg);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    /** The bundle text for key, or key itself when the bundle has no such entry */
    public String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getFormattedMessage(String key, String[] args) {
        return MessageFormat.format(getMessage(key), (Object[]) args);
    }
}
