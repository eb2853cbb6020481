package oracle.dbtools.http.entrypoint;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.HttpRequestRenderer;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The trace of one request, shown on its error page when tracing is on: the request as received,
 * with its secrets masked.
 */
@Provides
public class RequestLogSink {
    private final StringBuilder lines = new StringBuilder();

    @Inject
    public RequestLogSink(@Optional HttpServletRequest request) {
        if (request != null) {
            lines.append(HttpRequestRenderer.decorated().render(request));
        }
    }

    /**
     * The trace, or null when there is no sink or it is empty.
     */
    public static String trace(RequestLogSink sink) {
        if (sink == null) {
            return null;
        }
        return sink.lines.length() == 0 ? null : sink.lines.toString();
    }
}
