package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * A database user whose credentials the database accepted, with a way to connect as that user.
 */
public final class JDBCAuthenticatedSchema {
    private final RoleBasedPrincipal principal;
    private final SchemaConnectionFactory target;

    JDBCAuthenticatedSchema(RoleBasedPrincipal principal, SchemaConnectionFactory target) {
        this.principal = principal;
        this.target = target;
    }

    public RoleBasedPrincipal principal() {
        return principal;
    }

    public SchemaConnectionFactory target() {
        return target;
    }
}
