/*
 * Pairs a log with a timing point: each start() reads System.nanoTime and returns an
 * ExecutionTiming whose stop() measures and reports from that reading.
 */
package oracle.dbtools.common.timing;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Times runs of one {@link TimingPoint}.
 */
public final class ExecutionTimer {
    private final Log log;
    private final TimingPoint point;

    ExecutionTimer(Log log, TimingPoint point) {
        this.log = log;
        this.point = point;
    }

    public ExecutionTiming start() {
        return new ExecutionTiming(log, point, System.nanoTime());
    }
}
