package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A constraint that holds for every path its route pattern matches, so it can be kept for them.
 */
public class CacheablePrivilegeConstraint implements AuthorizationConstraint {
    private final RoutePattern pattern;
    private final AuthorizationConstraint constraint;

    public CacheablePrivilegeConstraint(final RoutePattern pattern, final AuthorizationConstraint constraint) {
        this.pattern = pattern;
        this.constraint = constraint;
    }

    /** The paths this constraint holds for. */
    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public boolean authorized(final Principal principal) {
        return constraint.authorized(principal);
    }

    @Override
    public String toString() {
        return constraint.toString();
    }
}
