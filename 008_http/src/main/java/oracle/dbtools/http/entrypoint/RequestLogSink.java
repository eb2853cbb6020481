package oracle.dbtools.http.entrypoint;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Collects the log lines of one request, shown on error pages when tracing is on.
 */
@Provides
public class RequestLogSink {
    private final StringBuilder lines = new StringBuilder();

    @Inject
    public RequestLogSink() {
    }

    public synchronized void append(CharSequence line) {
        lines.append(line).append('\n');
    }

    /**
     * The lines collected so far, or null when there is no sink or it is empty.
     */
    public static String trace(RequestLogSink sink) {
        if (sink == null) {
            return null;
        }
        synchronized (sink) {
            return sink.lines.length() == 0 ? null : sink.lines.toString();
        }
    }
}
