package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.List;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint of a named privilege: a principal in any of its roles is authorized; a privilege with no roles
 * asks only that the principal be authenticated. A client that is not is asked to authenticate by the challenges.
 */
public class PrivilegeConstraintImpl implements AuthorizationConstraint {
    private final String name;
    private final List<String> roles;
    private final AuthenticationChallenge[] challenges;

    public PrivilegeConstraintImpl(final String name, final List<String> roles, final AuthenticationChallenge[] challenges) {
        this.name = name;
        this.roles = List.copyOf(roles);
        this.challenges = challenges.clone();
    }

    public AuthenticationChallenge[] challenges() {
        return challenges.clone();
    }

    @Override
    public boolean authorized(final Principal principal) {
        if (principal == null) {
            return false;
        }
        for (final String role : roles) {
            if (principal instanceof RoleBasedPrincipal && ((RoleBasedPrincipal) principal).isUserInRole(role)) {
                return true;
            }
        }
        return roles.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
