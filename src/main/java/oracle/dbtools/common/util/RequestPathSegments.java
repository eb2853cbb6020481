package oracle.dbtools.common.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Segments of a request's path below its context (and any base path a mapper has taken off).
 */
public final class RequestPathSegments {
    private RequestPathSegments() {
    }

    /** The first segment of the request's path info, for example {@code pdb1} of {@code /pdb1/hr/}; null if none. */
    public static String firstSegment(ServletRequest request) {
        HttpServletRequest req = (HttpServletRequest) request;
        String path = req.getPathInfo();
        if (path == null) {
            String uri = req.getRequestURI();
            String context = req.getContextPath();
            path = uri == null ? "" : context != null && uri.startsWith(context) ? uri.substring(context.length()) : uri;
        }
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        String segment = end < 0 ? path.substring(start) : path.substring(start, end);
        return segment.isEmpty() ? null : segment;
    }
}
