package oracle.dbtools.auth;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the credentials a request carries.
 */
public interface Authenticator {
    /** The principal the request's credentials identify, or {@link AuthenticationResult#unknown()}. */
    AuthenticationResult authenticate(HttpServletRequest request);
}
