package oracle.dbtools.common.headers;

/**
 * Headers left out when a request or response is rendered: the internal ones.
 */
public final class IgnoredResponseHeaders {
    private static final IgnoredResponseHeaders INSTANCE = new IgnoredResponseHeaders();

    public static IgnoredResponseHeaders getInstance() {
        return INSTANCE;
    }

    public boolean isIgnored(CharSequence name) {
        for (InternalHeaders header : InternalHeaders.values()) {
            if (header.headerName().equalsIgnoreCase(name.toString())) {
                return true;
            }
        }
        return false;
    }
}
