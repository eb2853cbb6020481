package oracle.dbtools.http.errors;

/**
 * 401 Unauthorized without the challenges and reasons of the error it stands for, so nothing about the resource is revealed.
 */
public class PlainUnauthorizedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public PlainUnauthorizedException(UnauthorizedException e) {
        super(401, e);
    }
}
