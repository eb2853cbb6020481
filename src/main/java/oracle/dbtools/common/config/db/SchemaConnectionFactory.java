package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens connections to one schema.
 */
public interface SchemaConnectionFactory {
    DataSourceIdentifier id();

    Connection getConnection() throws SQLException;
}
