package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A principal that holds roles.
 */
public interface RoleBasedPrincipal extends Principal {
    boolean isUserInRole(String role);
}
