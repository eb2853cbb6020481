/*
 * Marks a request with status 404, with no cause and no Reason.
 */
package oracle.dbtools.http.errors;

/**
 * 404 Not Found.
 */
public class NotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super(404, null);
    }
}
