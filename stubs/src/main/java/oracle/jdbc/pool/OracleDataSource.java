/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * Holds a URL and connection properties, and connects through plain JDBC's DriverManager.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDataSource {
    private String url;
    private Properties properties = new Properties();

    public void setURL(final String url) {
        this.url = url;
    }

    public Properties getConnectionProperties() {
        return properties;
    }

    public void setConnectionProperties(final Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }
}
