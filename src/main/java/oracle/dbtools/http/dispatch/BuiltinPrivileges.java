package oracle.dbtools.http.dispatch;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.standalone.StandaloneConfiguration;

/**
 * The builtin privileges and the roles that hold them. {@code Authenticated} is held by any
 * principal; any other privilege name is held by a principal in the role of that name.
 */
final class BuiltinPrivileges {
    private static final String PREFIX = "oracle.dbtools.auth.privileges.builtin.";

    static final String AUTHENTICATED = PREFIX + "Authenticated";
    static final String CONFIGURATIONS = PREFIX + "Configurations";
    static final String RESOURCE_MODULES = PREFIX + "ResourceModules";

    private BuiltinPrivileges() {
    }

    static boolean granted(String privilege, HttpServletRequest request) {
        if (request.getUserPrincipal() == null) {
            return false;
        }
        switch (privilege) {
            case AUTHENTICATED:
                return true;
            case CONFIGURATIONS:
                return request.isUserInRole(StandaloneConfiguration.SHUTDOWN_ROLE);
            case RESOURCE_MODULES:
                return request.isUserInRole(JDBCAuthenticatedSchemas.DATABASE_USER);
            default:
                return request.isUserInRole(privilege);
        }
    }
}
