package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A pool, or a container or schema reached through it.
 */
public interface DataSourceTarget extends SchemaConnectionFactory {
    @Override
    DataSourceIdentifier id();

    Configuration conf();

    Log log();

    /**
     * A connection as the pool's user, switched to the target's schema when it names one.
     *
     * @throws ConnectionPoolException (unchecked) when the pool cannot give one
     */
    @Override
    Connection getConnection() throws SQLException;

    /**
     * True when the pool is configured well enough to connect.
     */
    boolean isValid();

    /**
     * True when the pool is configured at all.
     */
    boolean isPresent();

    boolean supportsSchemaResolution();

    /**
     * The container (PDB) that the path prefix names, or null.
     */
    ResolvedTarget resolve(String prefix);

    ConnectionDescriptor connectionDescriptor();

    Builder modify();

    interface ResolvedTarget {
        DataSourceTarget target();

        String basePath();
    }

    interface ConnectionDescriptor {
        boolean isCDB() throws SQLException;

        boolean supportsMetadataLookup();
    }

    interface Builder {
        Builder schema(String schema);

        Builder schemaType(SchemaType schemaType);

        Builder poolType(PoolType poolType);

        Builder pool(String name);

        Builder container(String container);

        DataSourceTarget build();
    }
}
