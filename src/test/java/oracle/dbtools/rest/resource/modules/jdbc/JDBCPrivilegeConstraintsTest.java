package oracle.dbtools.rest.resource.modules.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

class JDBCPrivilegeConstraintsTest {
    @Test
    void noPrivilegeConstraintWithoutTheMetadataSchema() throws Exception {
        try (OracleEmulator emulator = new OracleEmulator()) {
            emulator.createContainer("PRIVS");
            emulator.createSchema("PRIVS", "HR");
            try (Connection conn = emulator.connect("PRIVS", "HR")) {
                assertNull(new JDBCPrivilegeConstraints(conn, new Annotations()).privilege("hr.read"));
            }
        }
    }

    @Test
    void privilegeAuthorizesPrincipalsInItsRoles() {
        final Privilege privilege = new Annotations().create(Privilege.class).property("name", "hr.read")
            .property("roles", new String[] {"HR Manager"}).build();
        final AnnotationPrivilegeConstraint constraint = new AnnotationPrivilegeConstraint(privilege);
        assertTrue(constraint.authorized(principal("HR Manager")));
        assertFalse(constraint.authorized(principal("Clerk")));
        assertFalse(constraint.authorized(null));
        final Privilege open = new Annotations().create(Privilege.class).property("name", "any").build();
        assertTrue(new AnnotationPrivilegeConstraint(open).authorized(principal("Clerk")));
    }

    private static RoleBasedPrincipal principal(String role) {
        return new RoleBasedPrincipal() {
            @Override
            public String getName() {
                return "u";
            }

            @Override
            public boolean isUserInRole(String r) {
                return role.equals(r);
            }
        };
    }
}
