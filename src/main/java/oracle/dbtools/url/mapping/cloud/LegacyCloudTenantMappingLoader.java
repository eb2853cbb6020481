/*
 * Resolves a tenant mapping for a request host by querying a pool_config view through a single
 * PL/SQL data source built from the pool-config configuration. load(TenantMappingIdentifier)
 * rewrites a .local host to .com, finds the first pool_config row whose uri pattern matches the
 * host, builds a data source target from that row's pool, container and schema columns, looks up
 * the schema metadata, optionally attaches an identity domain, and wraps the resulting
 * DatabaseURLMapping as a tenant mapping. Failures while querying or mapping are logged and give
 * an empty result rather than an exception.
 */
package oracle.dbtools.url.mapping.cloud;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Optional;

import javax.inject.Inject;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappings;
import oracle.dbtools.url.mapping.db.JDBCDataSourceLoader;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappingLoader;

/**
 * Application scoped, so the pool target resolved in the constructor is computed once and shared
 * by all lookups.
 */
@Provides
@Priority(1)
@ApplicationScoped
public class LegacyCloudTenantMappingLoader implements TenantMappingLoader, JDBCDataSourceLoader {
    @Inject
    LegacyCloudTenantMappingLoader (
            final Log log,
            final DatabaseURLMappings dbMappings,
            final SchemaTargets schemas)
    {
        super();
        this.log = log;
        this.dbMappings = dbMappings;
        this.schemas = schemas;

        // If the pool-config target is not valid the field is null and every later load returns no
        // mapping.
        final DataSourceTarget pool = dbMappings.dataSources().builder(
                PoolType.PLSQL,
                POOL_CONFIG).build();
        if (pool.isValid())
            this.pool = pool;
        else
            this.pool = null;
    }

    @Override
    public Optional<TenantMapping> load (final TenantMappingIdentifier id)
    throws IOException
    {
        // Host names with '.local' refer to the pool config of the matching '.com' host,
        // e.g. 'myapp.local' is looked up as 'myapp.com'.  Only the host is used, not the path.
        final DatabaseURLMapping chosen = load(hostName(id));
        // Empty when no row matches, the query fails, or the schema metadata is missing.
        return Optional.ofNullable(chosen).map(this::tenantMapping);
    }

    public static final String POOL_CONFIG = "pool-config";

    // Column names of the pool_config view
    private static final String CONTAINER = "CONTAINER";
    private static final String IDENTITY_DOMAIN = "IDENTITY_DOMAIN";
    private static final String IDENTITY_SERVICE = "SERVICE_NAME";
    private static final String POOL_NAME = "POOL_NAME";
    private static final String SCHEMA_NAME = "WORKSPACE_IDENTIFIER";

    // returns a mapping based on a pool config entry for the provided host
    DatabaseURLMapping load (final String hostName)
    {
        DatabaseURLMapping chosen = null;
        // A null host, which hostName passes through unchanged, skips the query.
        if (hostName != null && pool != null && pool.isValid())
        {
            // The uri column holds a regular expression matched against the host, e.g. a uri of
            // ^myapp\.com$ matches host myapp.com; with several matching rows only the first
            // returned is used, and without an order by which row comes first is up to the
            // database.
            try (final Connection conn = pool.getConnection();
                 final PreparedStatement ps = conn.prepareStatement(
                         "select * from ords_metadata.pool_config where regexp_like(?,uri)"))
            {
                ps.setString(1, hostName);
                try (final ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        // Take the first record
                        chosen = databaseMapping(hostName, rs);
                        rs.next();
                    }
                }
            }
            catch (final SQLException e)
            {
                // Error 942 means the table or view does not exist and is logged with the pool id;
                // any other SQL error is logged as is, and either way null is returned.
                if (SQLExceptions.getErrorCode(e) == TABLE_OR_VIEW_DOES_NOT_EXIST)
                    log.warning("The pool_config view was not found in the database schema for: " + pool.id());
                else
                    log.warning(e);
            }
            catch (final Throwable e)
            {
                // Non-SQL failures, including ones raised while building the mapping, are logged
                // as severe and also give null.
                log.severe(e);
            }
        }
        return chosen;
    }

    private DatabaseURLMapping databaseMapping(String host, ResultSet rs) throws SQLException {
        // The identity domain, service name and container columns are optional, each read only
        // when present and non-null in this row, while POOL_NAME and WORKSPACE_IDENTIFIER must
        // exist or getString throws.
        boolean hasIdentityDomain = hasColumn(IDENTITY_DOMAIN, rs);
        boolean hasServiceName = hasColumn(IDENTITY_SERVICE, rs);
        boolean hasContainer = hasColumn(CONTAINER, rs);

        final String poolName = rs.getString(POOL_NAME);
        final String schemaName = rs.getString(SCHEMA_NAME);
        String identityDomain = null;
        String identityService = null;
        String container = null;

        if (hasIdentityDomain)
            identityDomain = rs.getString(IDENTITY_DOMAIN);

        if (hasContainer)
            container = rs.getString(CONTAINER);

        if (hasServiceName)
            identityService = rs.getString(IDENTITY_SERVICE);

        // A copy of the shared pool target pointed at this row's pool, container and schema; its
        // id keys the schema metadata lookup below.
        final DataSourceTarget target = pool.modify()
                .pool(poolName)
                .container(container)
                .schema(schemaName)
                .build();

        SchemaTarget schema = schemas.schemaTarget(target.id());
        if (schema == null) {
            log.severe("*** Could not find schema metadata for: " + target.id());
            return null;
        }

        // The identity domain is attached only when both domain and service name are non-empty;
        // with either missing the schema is used as found.
        if (!NullOrEmpty.nullOrEmpty(identityDomain) && !NullOrEmpty.nullOrEmpty(identityService)) {
            schema = schema.modify().identityDomain(IdentityDomain.identityDomain(identityDomain, identityService)).build();
        }

        // The request mapper is keyed by the rewritten host, e.g. myapp.com for a request to
        // myapp.local.
        final RequestMapper mapper = dbMappings.requestMappers().host(host);
        return dbMappings.builder().mapper(mapper).schema(schema).build();
    }

    // detects if the column value exists from the ResultSet metadata
    protected boolean hasColumn(String columnName, ResultSet rs)
        throws SQLException
    {
        // JDBC columns are numbered from 1, hence i + 1; the name is upper-cased so a lower-case
        // column still matches the upper-case constants, and a column that exists but is null in
        // the current row counts as absent.
        ResultSetMetaData rsmd = rs.getMetaData();

        for (int i = 0; i < rsmd.getColumnCount(); ++i) {
            String name = rsmd.getColumnName(i + 1);
            if (columnName.equals(name.toUpperCase())) {
                Object value = rs.getObject(i + 1);
                return value != null ? true : false;
            }
        }

        return false;
    }

    // Maps a '.local' host to its '.com' counterpart.
    private String hostName (final TenantMappingIdentifier id)
    {
        final String host = TenantMappingIdentifier.host(id);
        // Example: myapp.local loses its six-character suffix to give myapp, then myapp.com;
        // myapp.com and null come back unchanged.
        if (host != null && host.endsWith(".local"))
            return host.substring(0, host.length() - ".local".length()) + ".com";
        else
            return host;
    }

    private TenantMapping tenantMapping (final DatabaseURLMapping mapping)
    {
        return new DatabaseTenantMapping(log, mapping, true);
    }

    private final DatabaseURLMappings dbMappings;
    private final Log log;
    private final DataSourceTarget pool;
    private final SchemaTargets schemas;

    /**
     * Oracle error code for table or view does not exist, compared with the code read from the
     * caught SQLException.
     */
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;
}
