package oracle.dbtools.common.di;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The log used where none is injected: standard error.
 */
public final class FallbackLog {
    private static final Log LOG = new LogPipe(LogSinks.stderr(), Clocks.defaultClock());

    private FallbackLog() {
    }

    public static Log log() {
        return LOG;
    }
}
