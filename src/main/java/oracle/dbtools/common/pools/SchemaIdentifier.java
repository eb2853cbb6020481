package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Names a schema of a pool.
 */
public interface SchemaIdentifier {
    DataSourceIdentifier pool();
}
