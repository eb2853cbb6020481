/*
 * Stand-in for the database vendor's driver type of this name: only what the project calls.
 * The database server can't be had here, so it hands jdbc:oracle:thin: URLs (host, port and service
 * name or SID, or a descriptor naming either) on to the project's database emulator: to the emulator
 * container that the service name or SID names. Its connections give the URL they were opened with as their
 * metadata's URL. It registers itself with DriverManager.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:";
    /** [user/password]@//host:port/service, [user/password]@host:port:sid, or a descriptor's (SERVICE_NAME=x) or (SID=x). */
    private static final Pattern TARGET = Pattern.compile(
        "jdbc:oracle:thin:[^@]*@(?://)?[^/:()]+(?::\\d+)?[/:]([^/:?]+)|.*\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\).*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Matcher target = TARGET.matcher(url);
        if (!target.matches()) {
            throw new SQLException("No database server can be reached through the URL: it names no service name or SID",
                "08001");
        }
        final String container = target.group(1) != null ? target.group(1) : target.group(2);
        final Connection conn = DriverManager.getConnection(OracleEmulator.url(container), info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OracleConnection.class },
            (proxy, method, args) -> !method.getName().equals("getMetaData") ? invoke(conn, method, args)
                    : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
                        (metadata, m, a) -> m.getName().equals("getURL") ? url
                                : m.getName().equals("getConnection") ? proxy : invoke(conn.getMetaData(), m, a)));
    }

    private static Object invoke(final Object target, final Method method, final Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(final String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
