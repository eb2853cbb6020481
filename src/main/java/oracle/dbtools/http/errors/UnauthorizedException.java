/*
 * Carries a 401 status with the authentication challenges, which are copied on the way in and out.
 */
package oracle.dbtools.http.errors;

/**
 * 401 Unauthorized, with the authentication challenges the client may answer.
 */
public class UnauthorizedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;
    private final transient Object[] challenges;

    public UnauthorizedException(Throwable cause, Object[] challenges, Reason... reasons) {
        super(401, cause, reasons);
        // A null array becomes an empty one, and the array itself is cloned in both directions, so
        // callers never share the stored array.
        this.challenges = challenges == null ? new Object[0] : challenges.clone();
    }

    public Object[] challenges() {
        return challenges.clone();
    }
}
