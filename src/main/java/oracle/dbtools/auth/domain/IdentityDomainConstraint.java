package oracle.dbtools.auth.domain;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Met only by principals of the identity domain, named {@code domain/user} or carrying it.
 */
public class IdentityDomainConstraint implements AuthorizationConstraint {
    private final IdentityDomain identityDomain;

    public IdentityDomainConstraint(IdentityDomain identityDomain) {
        this.identityDomain = identityDomain;
    }

    @Override
    public boolean authorized(Principal principal) {
        return principal != null && principal.getName() != null
                && principal.getName().startsWith(identityDomain.domain() + "/");
    }
}
