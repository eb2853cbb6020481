/*
 * Marks a request with status 500, with its cause and any number of Reasons.
 */
package oracle.dbtools.http.errors;

/**
 * 500 Internal Server Error.
 */
public class InternalServerException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public InternalServerException(Throwable cause, Reason... reasons) {
        super(500, cause, reasons);
    }
}
