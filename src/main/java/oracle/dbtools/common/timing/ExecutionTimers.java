/*
 * Injectable factory that passes its one injected Log to every timer it makes, so each timing
 * point reports through the same log.
 */
package oracle.dbtools.common.timing;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes {@link ExecutionTimer}s that report to the log.
 */
@Provides
public class ExecutionTimers {
    private final Log log;

    @Inject
    public ExecutionTimers(Log log) {
        this.log = log;
    }

    public ExecutionTimer timer(TimingPoint point) {
        return new ExecutionTimer(log, point);
    }
}
