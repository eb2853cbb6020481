package oracle.dbtools.http.errors;

/**
 * 404 Not Found, for a feature that is switched off.
 */
public class DisabledException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public DisabledException() {
        super(404, null);
    }
}
