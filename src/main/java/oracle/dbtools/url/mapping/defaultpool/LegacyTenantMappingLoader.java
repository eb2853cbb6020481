/*
 * Maps tenants onto the local pool named default, with an empty base path, and offers that pool as
 * the default data source. Both entry points look the pool up again on each call. load gives a
 * mapping only for identifiers that carry a path and only while the pool is present; the mapping
 * is marked unresolved, so each request is narrowed later. defaultDataSource wraps the pool with
 * the authenticated schemas when the pool is valid.
 */
package oracle.dbtools.url.mapping.defaultpool;

import java.io.IOException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceImpl;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * The default pool, {@code databases/default}, serves every request no other tenant claims, at
 * the context path itself.
 */
@Provides
@Priority(-10)
public class LegacyTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {
    public static final String DEFAULT_POOL = "default";

    private final Log log;
    private final DatabaseURLMappings dbMappings;
    private final JDBCAuthenticatedSchemas authenticatedSchemas;

    @Inject
    LegacyTenantMappingLoader(Log log, DatabaseURLMappings dbMappings, JDBCAuthenticatedSchemas authenticatedSchemas) {
        this.log = log;
        this.dbMappings = dbMappings;
        this.authenticatedSchemas = authenticatedSchemas;
    }

    /**
     * A new lookup on each call; nothing is cached here.
     */
    private DataSourceTarget pool() {
        return dbMappings.dataSources().target(DataSourceIdentifier.builder(DEFAULT_POOL).poolType(PoolType.LOCAL).build());
    }

    @Override
    public Optional<TenantMapping> load(TenantMappingIdentifier id) throws IOException {
        final DataSourceTarget pool = pool();
        // An identifier without a path, a lookup by host alone, gets no mapping, and neither does
        // any lookup while the pool is absent.
        if (id.path() == null || !pool.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(new DatabaseTenantMapping(log,
                dbMappings.builder().mapper(dbMappings.requestMappers().basePath("")).target(pool).build(), false));
    }

    @Override
    public Optional<JDBCDataSource> defaultDataSource() {
        final DataSourceTarget pool = pool();
        // Validity, not just presence, decides here, so a pool that is present but not valid gives
        // no data source even though load would still map it.
        return pool.isValid() ? Optional.of(new JDBCDataSourceImpl(pool, authenticatedSchemas)) : Optional.empty();
    }
}
