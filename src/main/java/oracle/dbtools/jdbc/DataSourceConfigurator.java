package oracle.dbtools.jdbc;

/**
 * Marks the settings a pool's data source is configured from.
 */
public interface DataSourceConfigurator {
}
