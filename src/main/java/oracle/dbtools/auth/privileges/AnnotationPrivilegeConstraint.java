package oracle.dbtools.auth.privileges;

import java.security.Principal;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The constraint of a {@link Privilege}: a principal in any of its roles is authorized; a privilege with no roles
 * asks only that the principal be authenticated.
 */
public class AnnotationPrivilegeConstraint implements AuthorizationConstraint {
    private final Privilege privilege;

    public AnnotationPrivilegeConstraint(final Privilege privilege) {
        this.privilege = privilege;
    }

    @Override
    public boolean authorized(final Principal principal) {
        if (principal == null) {
            return false;
        }
        if (privilege.roles().length == 0) {
            return true;
        }
        for (final String role : privilege.roles()) {
            if (principal instanceof RoleBasedPrincipal && ((RoleBasedPrincipal) principal).isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return privilege.name();
    }
}
