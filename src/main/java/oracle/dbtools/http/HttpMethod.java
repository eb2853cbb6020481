package oracle.dbtools.http;

/**
 * The HTTP methods.
 */
public enum HttpMethod {
    GET, HEAD, OPTIONS, POST, PUT, PATCH, DELETE, TRACE;

    public String method() {
        return name();
    }

    /**
     * True for the methods that only read: GET, HEAD and OPTIONS.
     */
    public static boolean isRead(String method) {
        return GET.name().equalsIgnoreCase(method) || HEAD.name().equalsIgnoreCase(method)
                || OPTIONS.name().equalsIgnoreCase(method);
    }
}
