package oracle.dbtools.oauth;

/**
 * Ends an OAuth request by sending the browser to {@link #location()}.
 */
public class RedirectException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int status;
    private final String location;

    private RedirectException(int status, String location) {
        super(status + " " + location);
        this.status = status;
        this.location = location;
    }

    /** A 302 Found to {@code location}. */
    public static RedirectException temporaryRedirect(String location) {
        return new RedirectException(302, location);
    }

    public int status() {
        return status;
    }

    public String location() {
        return location;
    }
}
