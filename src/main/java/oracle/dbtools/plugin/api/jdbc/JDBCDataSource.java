package oracle.dbtools.plugin.api.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database of one host, for other web applications of the same server: its schemas, their
 * connections and a credentials check.
 */
public interface JDBCDataSource {
    Connection connection(String schema) throws SQLException;

    Iterable<String> schemas() throws SQLException;

    boolean authenticate(String username, char[] password);

    /**
     * The SQLException as an unchecked exception, for the function-typed services.
     */
    static RuntimeException wrap(SQLException e) {
        return new IllegalStateException(e.getMessage(), e);
    }
}
