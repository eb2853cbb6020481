/*
 * Wraps a request so that its principal, remote user and role checks report a chosen principal.
 * When no principal is chosen, the request is returned unchanged.
 */
package oracle.dbtools.http.servlet;

import java.security.Principal;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Makes changed copies of requests.
 */
public class HttpRequests {
    /**
     * Stateless, so a single shared instance serves every caller.
     */
    private static final HttpRequests INSTANCE = new HttpRequests();

    public static HttpRequests getInstance() {
        return INSTANCE;
    }

    public Builder modify(ServletRequest request) {
        return new Builder((HttpServletRequest) request);
    }

    public static class Builder {
        private final HttpServletRequest request;
        private Principal principal;

        Builder(HttpServletRequest request) {
            this.request = request;
        }

        public Builder principal(Principal principal) {
            this.principal = principal;
            return this;
        }

        public HttpServletRequest build() {
            // The principal is captured when the request is built, so later calls to principal()
            // on the builder leave already-built requests untouched.
            final Principal p = principal;
            if (p == null) {
                return request;
            }
            return new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return p;
                }

                @Override
                public String getRemoteUser() {
                    return p.getName();
                }

                @Override
                public boolean isUserInRole(String role) {
                    // Roles come only from the chosen principal: a principal that is not a
                    // RoleBasedPrincipal is in no role, and the container is never asked.
                    return p instanceof RoleBasedPrincipal && ((RoleBasedPrincipal) p).isUserInRole(role);
                }
            };
        }
    }
}
