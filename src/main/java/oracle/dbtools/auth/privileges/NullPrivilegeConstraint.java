package oracle.dbtools.auth.privileges;

import java.security.Principal;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint of a path no privilege protects: anyone, authenticated or not, is authorized.
 */
public final class NullPrivilegeConstraint implements AuthorizationConstraint {
    private static final NullPrivilegeConstraint INSTANCE = new NullPrivilegeConstraint();

    private NullPrivilegeConstraint() {
    }

    public static NullPrivilegeConstraint instance() {
        return INSTANCE;
    }

    @Override
    public boolean authorized(final Principal principal) {
        return true;
    }
}
