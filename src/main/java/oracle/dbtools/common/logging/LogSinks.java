package oracle.dbtools.common.logging;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * The log sinks the program starts with.
 */
public final class LogSinks {
    private LogSinks() {
    }

    /** Writes messages from {@link Level#INFO} up to standard error, the level named unless it is INFO. */
    public static LogSink stderr() {
        return new LogSink() {
            @Override
            public boolean isLoggable(Level level) {
                return level.intValue() >= Level.INFO.intValue();
            }

            @Override
            public void log(LogMessage.Builder builder) {
                LogMessage message = builder.build();
                if (isLoggable(message.level())) {
                    PrintStream err = System.err;
                    err.println(message.level() == Level.INFO ? message.message()
                            : message.level() + ": " + message.message());
                }
            }
        };
    }
}
