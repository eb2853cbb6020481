package oracle.dbtools.common.logging;

import java.util.logging.Level;

/**
 * Where log messages end up.
 */
public interface LogSink {
    boolean isLoggable(Level level);

    void log(LogMessage.Builder message);
}
