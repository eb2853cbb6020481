package oracle.dbtools.plugin.api.security;

import java.security.Principal;

/**
 * A condition a request's principal must meet.
 */
public interface AuthorizationConstraint {
    boolean authorized(Principal principal);
}
