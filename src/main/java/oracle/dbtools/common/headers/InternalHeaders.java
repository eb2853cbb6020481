package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Response headers used between a servlet and the dispatcher; they never reach the client.
 */
public enum InternalHeaders {
    /**
     * A path, relative to the dispatched one, whose GET answer becomes the body of this response.
     */
    FORWARD("X-Internal-Forward");

    private final String headerName;

    InternalHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String headerName() {
        return headerName;
    }

    public void set(HttpServletResponse response, String value) {
        response.setHeader(headerName, value);
    }

    public String get(HttpServletResponse response) {
        return response.getHeader(headerName);
    }

    public void clear(HttpServletResponse response) {
        response.setHeader(headerName, null);
    }
}
