package oracle.dbtools.common.timing;

import java.time.Duration;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * One run of a {@link TimingPoint}, measured from its start until {@link #stop()}.
 */
public final class ExecutionTiming {
    private final Log log;
    private final TimingPoint point;
    private final long started;

    ExecutionTiming(Log log, TimingPoint point, long started) {
        this.log = log;
        this.point = point;
        this.started = started;
    }

    /** Logs the time taken at the point's level and returns it. */
    public Duration stop() {
        Duration taken = Duration.ofNanos(System.nanoTime() - started);
        if (log.isLoggable(point.level())) {
            log.log(point.level(), point + " took " + taken.toMillis() + " ms", null);
        }
        return taken;
    }
}
