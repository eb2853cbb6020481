package oracle.dbtools.plugin.api.jdbc;

/**
 * Finds the database of a host.
 */
public interface JDBCDataSources {
    JDBCDataSource dataSource(String host);

    JDBCDataSource defaultDataSource();
}
