/*
 * Serves the plugin Log by asking the sink whether a level is wanted and, only then, handing it a
 * message builder with the level, the clock's current instant, the cause and the message's text.
 */
package oracle.dbtools.common.logging;

import java.time.Clock;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} that hands each message on to a {@link LogSink}, stamped by a clock.
 */
public final class LogPipe implements Log {
    private final LogSink sink;
    private final Clock clock;

    public LogPipe(LogSink sink, Clock clock) {
        this.sink = sink;
        this.clock = clock;
    }

    public LogSink sink() {
        return sink;
    }

    @Override
    public boolean isLoggable(Level level) {
        return sink.isLoggable(level);
    }

    @Override
    public void log(Level level, Object message, Throwable thrown) {
        if (sink.isLoggable(level)) {
            // String.valueOf runs each time the sink reads the text, and a null message becomes
            // the text null.
            sink.log(LogMessage.builder().level(level).instant(clock.instant()).thrown(thrown)
                    .message(() -> String.valueOf(message)));
        }
    }
}
