/*
 * Marks a request as refused with status 403, carrying one Reason.
 */
package oracle.dbtools.http.errors;

/**
 * 403 Forbidden.
 */
public class ForbiddenException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public ForbiddenException(Reason reason) {
        super(403, null, reason);
    }
}
