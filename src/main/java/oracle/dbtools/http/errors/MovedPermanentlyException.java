/*
 * Carries status 301 together with the target. ResponseRenderer copies location() into the
 * response's Location header.
 */
package oracle.dbtools.http.errors;

/**
 * 301 Moved Permanently, to {@link #location()}.
 */
public class MovedPermanentlyException extends ServletResponseException {
    private static final long serialVersionUID = 1L;
    private final String location;

    public MovedPermanentlyException(String location) {
        super(301, null);
        this.location = location;
    }

    public String location() {
        return location;
    }
}
