package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Finds the settings of one JDBC pool.
 */
public interface JDBCPoolLocator {
    Configuration conf();

    DataSourceIdentifier id();

    JDBCPoolFilter poolFilter();
}
