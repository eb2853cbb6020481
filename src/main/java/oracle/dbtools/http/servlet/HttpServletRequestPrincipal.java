package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * The request's principal with its roles; throws ClassCastException for a principal without roles.
 */
public class HttpServletRequestPrincipal {
    private HttpServletRequestPrincipal() {
    }

    public static RoleBasedPrincipal principal(HttpServletRequest request) {
        return (RoleBasedPrincipal) request.getUserPrincipal();
    }
}
