/*
 * Marks a request as malformed with status 400, built either from a Reason or around an underlying
 * cause.
 */
package oracle.dbtools.http.errors;

/**
 * 400 Bad Request.
 */
public class BadRequestException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public BadRequestException(Reason reason) {
        super(400, null, reason);
    }

    public BadRequestException(Throwable cause) {
        super(400, cause);
    }
}
