/*
 * Resolves a data source target, or a URL base path, to a SchemaTarget by querying ORDS and APEX
 * metadata tables over a connection from the matching pool. Public methods first reduce the target
 * to a pool (schema cleared, legacy pool types swapped for ORDS_PUBLIC_USER or APEX_LISTENER),
 * wrap pool and lookup value in a SchemaKey, and pass it to one of two SchemaLoader subclasses:
 * one looks up by schema or workspace name, the other by base path. A loader runs the APEX query
 * for APEX_LISTENER pools; otherwise it runs the unified ORDS query and, on SQLException, retries
 * with a pool_config query. Up to two rows become SchemaTargets, which are merged into an
 * ORDS_AND_APEX target when both exist and get derived crypto keys when their type needs them. Any
 * failure is logged at a level picked from its cause, and the public method returns null.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.pools.UnsupportedConnectionType;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds no mutable state beyond the injected collaborators; each load opens a connection from the
 * key's pool and closes it when the try-with-resources block ends.
 */
@Provides
public class SchemaTargetsProvider implements SchemaTargets {

    private final DataSourceTargets dataSources;
    private final Log log;
    private final SchemaAliasLoader schemaAliasLoader;
    private final SchemaTargetLoader schemaTargetLoader;

    /**
     * Base path lookup for APEX pools: binds the uri and left-joins pool_config to distinct
     * parsing schemas by tenant id, so a pool_config row with no matching module still comes back
     * with a null workspace_identifier, which resolveProxySchema turns into the shared APEX
     * schema.
     */
    private static final String APEX_MAPPING_STMT =
    		"select pm.pool_name, pm.workspace_identifier, pm.uri, pm.type, pm.updated, pm.tenant_id from (select p.pool_name,m.schema_name workspace_identifier,p.uri,p.type,p.updated, p.tenant_id from ords_metadata.pool_config p left outer join (select distinct parsing_schema schema_name, security_group_id tenant_id from wwv_flow_rt$modules where security_group_id not in (10,11) ) m on m.tenant_id = p.tenant_id) pm where pm.type = 'BASE_PATH' and pm.uri = ?";

    private static final String APEX_SHARED_REST_SERVICES_SCHEMA = "APEX_PUBLIC_USER";

    /**
     * Workspace lookup for APEX pools: the same join, but matched on pool_config's own
     * workspace_identifier (exposed as workspace_name) against upper(?), so a lower-case name such
     * as "hr" still matches a stored "HR".
     */
    private static final String APEX_WORKSPACE_STMT =
    		"select pm.pool_name, pm.workspace_identifier, pm.workspace_name, pm.uri, pm.type, pm.updated, pm.tenant_id from (select p.pool_name,m.schema_name workspace_identifier,p.workspace_identifier workspace_name, p.uri,p.type,p.updated, p.tenant_id from ords_metadata.pool_config p left outer join (select distinct parsing_schema schema_name, security_group_id tenant_id from wwv_flow_rt$modules where security_group_id not in (10,11) ) m on m.tenant_id = p.tenant_id) pm where pm.workspace_name = upper(?)";

    /**
     * Uses select *, so the columns returned decide whether the optional identity_domain and
     * service_name values are read; hasColumn checks for them at run time.
     */
    private static final String ORDS_MAPPING_STMT =
    		"select * from ords_metadata.unified_pool_config where type = 'BASE_PATH' and uri = ?";

    private static final String ORDS_SCHEMA_STMT =
    		"select * from ords_metadata.unified_pool_config where workspace_identifier = upper(?)";

    /**
     * Fallback used after the unified query fails: reads pool_config directly, labels each row
     * with schema_type 'ORDS' and a null tenant_id, and aliases its columns to the names that
     * schemaTarget and schemaType read.
     */
    private static final String ORDS_MAPPING_FAILOVER_STMT =
    		"select 'ORDS' schema_type, null pool_name, workspace_identifier schema_name, null workspace_name, workspace_identifier, type, uri, updated, null tenant_id, enc_key, mac_key from ords_metadata.pool_config where type = 'BASE_PATH' and uri = ?";

    private static final String ORDS_SCHEMA_FAILOVER_STMT =
    		"select 'ORDS' schema_type, null pool_name, workspace_identifier schema_name, null workspace_name, workspace_identifier, type, uri, updated, null tenant_id, enc_key, mac_key from ords_metadata.pool_config where workspace_identifier = upper(?)";

    /**
     * Compared with SQLException.getErrorCode in isPluggableDatabaseDoesNotExist to decide that
     * the failure is logged at fine level only.
     */
    private static final int PLUGGABLE_DATABASE_DOES_NOT_EXIST = -65011;

    /**
     * Both loaders are given the same crypto keys, which they derive per-schema keys from;
     * dataSources is also kept for resolving identifiers in schemaTarget(DataSourceIdentifier).
     */
    @Inject
    public SchemaTargetsProvider(Log log, CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
        this.log = log;
        this.dataSources = dataSources;
        this.schemaTargetLoader = new SchemaTargetLoader(cryptoKeys, dataSources);
        this.schemaAliasLoader = new SchemaAliasLoader(cryptoKeys, dataSources);
    }

	/**
	 * Resolves the identifier to a target and delegates, so a null result from the other overload
	 * passes through unchanged.
	 */
	@Override
	public SchemaTarget schemaTarget(DataSourceIdentifier schema) {
		DataSourceTarget target = dataSources.target(schema);
		return schemaTarget(target);
	}

    @Override
    public SchemaTarget schemaTarget(DataSourceTarget target) {
        DataSourceTarget pool = pool(target);
        if (pool.isValid() && pool.supportsSchemaResolution() && target.id().schema() != null) {
            SchemaTarget value = null;
            try {
                value = schemaTargetLoader.load(new SchemaKey(target));
            }
            catch (Throwable cause) {
                handleException(pool.id(), target.id().schema(), cause);
            }
            return value;
        }
        return null;
    }

    @Override
    public SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias) {
        SchemaTarget value = null;
        DataSourceTarget pool = pool(target);
        if (pool.isValid() && pool.supportsSchemaResolution()) {
            try {
                value = schemaAliasLoader.load(new SchemaKey(pool, schemaAlias));
            }
            catch (Throwable cause) {
                handleException(pool.id(), schemaAlias, cause);
            }
        }
        return value;
    }

    /**
     * Chooses a log level by cause: an UnsupportedConnectionType is silent only when ORACLE was
     * expected and EMULATOR found, and warned otherwise; an IllegalArgumentException, which
     * SchemaLoader.load throws when no row matched, goes to fine; other causes, such as the
     * IllegalStateException from SchemaKey, go to warning.
     */
    private void handleException(DataSourceIdentifier pool, String schemaName, Throwable cause) {
        if (cause instanceof UnsupportedConnectionType) {
            UnsupportedConnectionType e = (UnsupportedConnectionType) cause;
            if (e.expected() != ConnectionType.ORACLE || ConnectionType.EMULATOR != e.actual()) {
                // unsupported connection type
                log.warning(e);
            }
        } else if (cause instanceof IllegalArgumentException) {
            // The product abbreviation comes from the running version, so the message names the
            // product as configured.
            String schemaType = "APEX workspace, or " + Version.INSTANCE.getProductAbbreviation() + " schema";
            // no mapping row was found for the schema
            log.fine("The specified schema: " + pool  + ", " + schemaName + " is not an " + schemaType);
        } else if (isPluggableDatabaseDoesNotExist(cause)) {
            // a missing pluggable database is only reported at fine level
            log.fine(cause);
        } else {
            log.warning(cause);
        }
    }

    /**
     * Unwraps at most two levels: the cause of a ConnectionPoolException, then one more cause if
     * that is a ConnectionLabelingException. For example, ConnectionPoolException wrapping
     * ConnectionLabelingException wrapping a SQLException with the matching code gives true, while
     * a bare SQLException gives false because the outer type must be ConnectionPoolException.
     */
    private boolean isPluggableDatabaseDoesNotExist(Throwable t) {
        if (t instanceof ConnectionPoolException) {
            Throwable cause = t.getCause();
            if (cause instanceof ConnectionLabelingException) {
                cause = cause.getCause();
            }
            if (cause instanceof SQLException) {
                SQLException e = (SQLException) cause;
                return PLUGGABLE_DATABASE_DOES_NOT_EXIST == e.getErrorCode();
            }
        }
        return false;
    }

    /**
     * For legacy pool types, ORDS_PUBLIC_USER is used when it is valid and supports schema
     * resolution, else APEX_LISTENER is returned unchecked, and the callers' isValid test then
     * rejects it if needed; other pool types keep their type and only lose the schema.
     */
    private DataSourceTarget pool(DataSourceTarget target) {
        boolean isLegacy = target.id().poolType().isLegacy();
        if (isLegacy) {
            DataSourceTarget ordsPool = target.modify().poolType(PoolType.ORDS_PUBLIC_USER).schema(null).build();
            DataSourceTarget apexPool = target.modify().poolType(PoolType.APEX_LISTENER).schema(null).build();
            return ordsPool.isValid() && ordsPool.supportsSchemaResolution() ? ordsPool : apexPool;
        }
        return target.modify().schema(null).build();
    }

    /**
     * Called on every fallback to the pool_config query, so a pool without a readable unified view
     * logs this warning on each lookup.
     */
    private void unifiedPoolConfigInvalid(DataSourceIdentifier id, Throwable t) {
        String msg = t.getMessage();
        log.fine(t);
        log.warning("APEX/ORDS integration disabled - cannot read from ORDS_METADATA.UNIFIED_CONFIG_POOL in pool: " + id + " error: " + msg);
    }

    /**
     * Resolves a URL base path alias to a SchemaTarget using the BASE_PATH mapping queries.
     */
    private class SchemaAliasLoader extends SchemaLoader {

        protected SchemaAliasLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
            super(
                    cryptoKeys,
                    APEX_MAPPING_STMT,
                    ORDS_MAPPING_STMT,
                    ORDS_MAPPING_FAILOVER_STMT
                 );
        }

        @Override
        protected SchemaTarget load(DataSourceTarget pool, String schemaAlias, ResultSet rs) throws SQLException {
            SchemaTarget schemaTarget = schemaTarget(pool, rs);
            String schemaName = rs.getString("workspace_identifier");
            return resolveProxySchema(pool, schemaTarget, schemaName);
        }

        /**
         * Only APEX rows are changed. A null workspace schema becomes APEX_PUBLIC_USER; a row
         * mapped to APEX_REST_PUBLIC_USER, looked up through some other pool type, keeps that type
         * only if such a pool is valid. Example: workspace "HR", row type APEX_REST_PUBLIC_USER,
         * lookup pool APEX_LISTENER, no valid REST pool gives pool type APEX_LISTENER and schema
         * APEX_PUBLIC_USER. In every other case, the schema name from the row and the row's pool
         * type are kept.
         */
        private SchemaTarget resolveProxySchema(DataSourceTarget pool, SchemaTarget schemaTarget, String schemaName) {
            PoolType poolType = schemaTarget.id().poolType();
            String resolvedSchemaName = schemaName;
            PoolType resolvedPoolType = poolType;
            if (SchemaType.APEX == schemaTarget.id().schemaType()) {
                if (schemaName == null) {
                    // no workspace schema: fall back to the shared APEX REST services schema
                    resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
                } else if (poolType == PoolType.APEX_REST_PUBLIC_USER && pool.id().poolType() != PoolType.APEX_REST_PUBLIC_USER) {
                    // apex workspace with apex rest public user authentication
                    DataSourceTarget apexRestPublicUser = pool.modify().poolType(PoolType.APEX_REST_PUBLIC_USER).build();
                    if (!apexRestPublicUser.isValid()) {
                        // use the original pool id type instead of rest public user
                        resolvedPoolType = pool.id().poolType();
                        // default resolved schema name to APEX_PUBLIC_USER
                        resolvedSchemaName = APEX_SHARED_REST_SERVICES_SCHEMA;
                    }
                }
            }
            return schemaTarget.modify().poolType(resolvedPoolType).schema(resolvedSchemaName).build();
        }

    }

    /**
     * Value object pairing the pool to query with the lookup value (schema name or base path);
     * equals and hashCode cover both fields, and toString supplies the message of the
     * IllegalArgumentException thrown when nothing matches.
     */
    private static class SchemaKey {

        final String key;
        final DataSourceTarget pool;

        /**
         * Splits a schema-bearing target into its schema-less pool and the schema name as key.
         */
        SchemaKey(DataSourceTarget schema) {
            this(schema.modify().schema(null).build(), schema.id().schema());
        }

        /**
         * For legacy pool types, ORDS_PUBLIC_USER is tried before APEX_LISTENER, and an
         * IllegalStateException is thrown when neither is valid, which handleException logs as a
         * warning; other pool types only have the schema cleared.
         */
        SchemaKey(DataSourceTarget pool, String key) {
            boolean isLegacy = pool.id().poolType().isLegacy();
            DataSourceTarget normalizedPool = pool.modify().schema(null).build();
            if (isLegacy) {
                normalizedPool = pool.modify().poolType(PoolType.ORDS_PUBLIC_USER).build();
                if (!normalizedPool.isValid() || !normalizedPool.supportsSchemaResolution()) {
                    normalizedPool = normalizedPool.modify().poolType(PoolType.APEX_LISTENER).build();
                }
                if (!normalizedPool.isValid()) {
                    throw new IllegalStateException();
                }
            }
            this.pool = normalizedPool;
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            // Fields are compared null-safely and the exact runtime class must match, so keys of
            // different classes are never equal.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SchemaKey other = (SchemaKey) obj;
            if (pool == null) {
                if (other.pool != null)
                    return false;
            } else if (!pool.equals(other.pool))
                return false;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines both fields with the usual multiplier of 31, with null counting as 0,
            // consistent with equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pool == null) ? 0 : pool.hashCode());
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("SchemaCacheIdentifier [");
            builder.append("pool=");
            builder.append(pool.id());
            builder.append(", ");
            builder.append("schemaName=");
            builder.append(key);
            builder.append("]");
            return builder.toString();
        }

        /**
         * Read by load(SchemaKey) to choose the APEX query when the pool is APEX_LISTENER.
         */
        PoolType poolType() {
            return pool.id().poolType();
        }

    }

    /**
     * Shared lookup logic: each subclass supplies its three queries (APEX, unified ORDS, ORDS
     * failover) and the per-row load that turns the current row into a SchemaTarget.
     */
    private abstract class SchemaLoader {

        private final String apexQuery;
        private final CryptoKeys cryptoKeys;
        private final String ordsQuery;
        private final String ordsFailoverQuery;

        protected SchemaLoader(CryptoKeys cryptoKeys, String apexQuery, String ordsQuery, String ordsFailoverQuery) {
            this.cryptoKeys = cryptoKeys;
            this.apexQuery = apexQuery;
            this.ordsQuery = ordsQuery;
            this.ordsFailoverQuery = ordsFailoverQuery;
        }

        /**
         * Reads at most two rows: none throws IllegalArgumentException, one is used as is, two are
         * merged. Crypto keys are then derived from the shared keys with the target identifier's
         * string as input, but only for types that need keys and do not carry their own.
         */
        public final SchemaTarget load(SchemaKey key, ResultSet rs) throws Exception {
            if (rs.next()) {
                SchemaTarget firstMapping = load(key.pool, key.key, rs);
                SchemaTarget secondMapping = null;
                // a second row means the schema has both an ORDS and an APEX mapping
                if (rs.next()) {
                    secondMapping = load(key.pool, key.key, rs);
                    rs.next();
                }
                SchemaTarget schemaTarget = secondMapping == null ? firstMapping : merge(firstMapping, secondMapping);
                DataSourceIdentifier id = schemaTarget.id();
                SchemaType schemaType = id.schemaType();
                boolean needsCryptoKeys = schemaType.requiresCryptoKeys() && !schemaType.hasOwnCryptoKeys();
                if (needsCryptoKeys) {
                    // derive per-schema crypto keys from the shared keys
                    CryptoKeys schemaCryptoKeys = cryptoKeys.derive(id.toString());
                    return schemaTarget.modify().cryptoKeys(schemaCryptoKeys).build();
                }
                return schemaTarget;
            }
            throw new IllegalArgumentException(key.toString());
        }

        /**
         * Query choice follows the key's pool: APEX_LISTENER uses the APEX query, a pool
         * supporting schema resolution uses the unified ORDS query with the failover query after a
         * SQLException, and any other pool throws IllegalStateException. A SQLException from the
         * APEX or failover query reaches the outer catch, which verifies the connection before
         * rethrowing.
         */
        public final SchemaTarget load(SchemaKey schemaKey) throws Exception {
            try (Connection conn = schemaKey.pool.getConnection()) {
                try {
                    boolean isApexListenerPool = PoolType.APEX_LISTENER == schemaKey.poolType();
                    if (isApexListenerPool) {
                        try (PreparedStatement stmt = conn.prepareStatement(apexQuery); ) {
                            stmt.setString(1, schemaKey.key);
                            try (ResultSet rs = stmt.executeQuery()) {
                                return load(schemaKey, rs);
                            }
                        }
                    } else if (schemaKey.pool.supportsSchemaResolution()) {
                        try {
                            try (PreparedStatement stmt = conn.prepareStatement(ordsQuery); ) {
                                stmt.setString(1, schemaKey.key);
                                try (ResultSet rs = stmt.executeQuery()) {
                                    return load(schemaKey, rs);
                                }
                            }
                        } catch (SQLException e) {
                            if (conn != null) {
                                ConnectionType.ORACLE.verify(conn, e);
                            }
                            unifiedPoolConfigInvalid(schemaKey.pool.id(), e);
                            try (PreparedStatement stmt = conn.prepareStatement(ordsFailoverQuery); ) {
                                stmt.setString(1, schemaKey.key);
                                try (ResultSet rs = stmt.executeQuery()) {
                                    return load(schemaKey, rs);
                                }
                            }
                        }
                    } else {
                        throw new IllegalStateException();
                    }
                }
                catch (SQLException e) {
                    if (conn != null) {
                        ConnectionType.ORACLE.verify(conn, e);
                    }
                    throw e;
                }
            }
        }

        /**
         * JDBC columns are 1-based, hence i + 1. True only when the column exists (name compared
         * case-insensitively) and its value in the current row is non-null; for example, a present
         * but null identity_domain gives false, so no identity domain is set.
         */
        protected boolean hasColumn(String columnName, ResultSet rs) throws SQLException {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                String name = metaData.getColumnName(i + 1);
                if (columnName.equalsIgnoreCase(name)) {
                    Object value = rs.getObject(i + 1);
                    return value != null ? true : false;
                }
            }
            return false;
        }

        protected abstract SchemaTarget load(DataSourceTarget pool, String schemaName, ResultSet rs) throws SQLException;

        /**
         * Builds the target from the current row only: keys from ENC_KEY and MAC_KEY when the type
         * carries its own, the base path from uri, the tenant id when the type has one, and an
         * identity domain only when both identity columns are non-null.
         */
        protected SchemaTarget schemaTarget(DataSourceTarget target, ResultSet rs) throws SQLException {
            PoolType poolType = target.id().poolType();
            boolean hasIdentityDomain = hasColumn("identity_domain", rs);
            boolean hasIdentityService = hasColumn("service_name", rs);
            SchemaTargetImpl.Builder schemaTarget = new SchemaTargetImpl.Builder(target);
            SchemaType type = schemaType(poolType, rs);
            schemaTarget.schemaType(type);
            if (type.hasOwnCryptoKeys()) {
                byte[] encryptionKey = rs.getBytes("ENC_KEY");
                byte[] macKey = rs.getBytes("MAC_KEY");
                CryptoKeys.Builder crypto = CryptoKeys.builder();
                crypto.encryptionKey(encryptionKey);
                crypto.macKey(macKey);
                CryptoKeys cryptoKeys = crypto.build();
                schemaTarget.cryptoKeys(cryptoKeys);
            }
            String basePath = rs.getString("uri");
            schemaTarget.basePath(basePath);
            if (type.hasTenantIdentifier()) {
                // Needs a non-null tenant_id for such types, since toBigInteger is called
                // directly; a NUMBER such as 12345 becomes the BigInteger 12345.
                BigInteger tenantId = rs.getBigDecimal("tenant_id").toBigInteger();
                schemaTarget.apexWorkspaceIdentifier(tenantId);
            }
            if (hasIdentityDomain && hasIdentityService) {
                String identityDomain = rs.getString("identity_domain");
                String identityService = rs.getString("service_name");
                schemaTarget.identityDomain(IdentityDomain.identityDomain(identityDomain, identityService));
            }
            return schemaTarget.build();
        }

        // merges an ORDS and APEX instance of SchemaTarget
        // ORDS state takes precedence
        private SchemaTarget merge(SchemaTarget firstMapping, SchemaTarget secondMapping) {
            // A first row already typed ORDS_AND_APEX is returned and the second is ignored.
            // Otherwise the base is the first mapping when it is ORDS, else the second, whatever
            // its type. Example: first APEX with workspace id 42, second ORDS gives the second
            // mapping retyped ORDS_AND_APEX with workspace id 42.
            if (SchemaType.ORDS_AND_APEX == firstMapping.id().schemaType()) {
                // already merged
                return firstMapping;
            }
            boolean isFirstMappingOrdsSchema = SchemaType.ORDS == firstMapping.id().schemaType();
            // take ORDS first
            SchemaTarget.Builder merged = isFirstMappingOrdsSchema ? firstMapping.modify() : secondMapping.modify();
            // this is an ORDS and APEX mapping
            merged.schemaType(SchemaType.ORDS_AND_APEX);
            // keep the APEX workspace identifier from the APEX mapping
            BigInteger apexWorkspaceIdentifier = isFirstMappingOrdsSchema ? secondMapping.apexWorkspaceIdentifier() : firstMapping.apexWorkspaceIdentifier();
            merged.apexWorkspaceIdentifier(apexWorkspaceIdentifier);
            return merged.build();
        }

        /**
         * APEX_LISTENER pools are always APEX without reading schema_type, which the APEX queries
         * do not select. For other pools an UNKNOWN schema_type becomes APEX when tenant_id is
         * non-null, for example tenant 7, and stays UNKNOWN when it is null.
         */
        private SchemaType schemaType(PoolType poolType, ResultSet rs) throws SQLException {
            if (poolType == PoolType.APEX_LISTENER) {
                return SchemaType.APEX;
            }
            String text = rs.getString("schema_type");
            SchemaType type = SchemaType.value(text);
            if (SchemaType.UNKNOWN == type) {
                BigDecimal tenantId = rs.getBigDecimal("tenant_id");
                return tenantId != null ? SchemaType.APEX : SchemaType.UNKNOWN;
            }
            return type;
        }

    }

    /**
     * Resolves a schema or workspace name to a SchemaTarget using the name-based queries.
     */
    private class SchemaTargetLoader extends SchemaLoader {

        private SchemaTargetLoader(CryptoKeys cryptoKeys, DataSourceTargets dataSources) {
            super(
                    cryptoKeys,
                    APEX_WORKSPACE_STMT,
                    ORDS_SCHEMA_STMT,
                    ORDS_SCHEMA_FAILOVER_STMT
                 );
        }

        @Override
        protected SchemaTarget load(DataSourceTarget pool, String schemaName, ResultSet rs) throws SQLException {
            SchemaTarget schemaTarget = schemaTarget(pool, rs);
            // The schema is set to the lookup value exactly as given, not to a column value, so
            // "hr" yields schema "hr" even though the query matched it with upper(?).
            return schemaTarget.modify().schema(schemaName).build();
        }

    }

}
