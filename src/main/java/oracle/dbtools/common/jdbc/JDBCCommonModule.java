/*
 * Offers three types to dependency injection: the JDBC settings, the authenticated schemas and the
 * role-based principals; requires() is called with no modules.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The JDBC settings and database authentication.
 */
@Provides
public class JDBCCommonModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(JDBCSettings.class, oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas.class,
                oracle.dbtools.auth.RoleBasedPrincipals.class);
    }
}
