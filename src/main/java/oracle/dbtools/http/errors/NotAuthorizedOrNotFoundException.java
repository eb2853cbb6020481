package oracle.dbtools.http.errors;

/**
 * 404 Not Found, given where the client may lack the rights to see the resource, so as not to tell which.
 */
public class NotAuthorizedOrNotFoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public NotAuthorizedOrNotFoundException(Reason... reasons) {
        super(404, null, reasons);
    }
}
