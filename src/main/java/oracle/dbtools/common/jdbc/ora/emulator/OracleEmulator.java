package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.logging.Log;

/**
 *
 * Emulates the {@link Driver} behavior and provides additional functionality
 * for testing.
 *
 * <pre>
 * OracleEmulator driver;
 *
 * // Creates container.
 * driver.createContainer(&quot;_TEST&quot;);
 *
 * // Creates schema in container.
 * driver.createSchema(&quot;_TEST&quot;, &quot;FOO&quot;);
 *
 * // Set-up driver to return particular Oracle error code on connect
 * OracleEmulator.errorCode(1017);
 *
 * // Clear error code after connect.
 * OracleEmulator.clearError();
 *
 * // Connect to container.
 * driver.connect(&quot;_TEST&quot;, &quot;FOO&quot;);
 *
 * // Connect to non container.
 * String url = OracleEmulator.url();
 * driver.connect(url, info);
 *
 * // Or ...
 *
 * String name = OracleEmulator.nonContainerName();
 * driver.connect(name, &quot;FOO&quot;);
 *
 * // Delete container.
 * driver.deleteContainer(&quot;_TEST&quot;);
 *
 * ...
 * </pre>
 *
 * The URL format is: <em>jdbc:emulator:</em> + container name. The driver registers itself with
 * {@link DriverManager}; a URL's container is created on its first connection. A user with no schema in the container
 * is refused logon (ORA-01017); passwords are not checked.
 *
 *
 * @see OracleEmulatorContainer
 */
public class OracleEmulator
    implements Driver, AutoCloseable
{
    private final CopyOnWriteArraySet<String> containers = new CopyOnWriteArraySet<>();
    private final Log log;

    /**
     * Creates driver using {@link FallbackLog#log()}
     */
    public OracleEmulator()
    {
        this(FallbackLog.log());
    }

    /**
     * Creates driver using given <em>log</em>
     *
     * @param log The log.
     */
    public OracleEmulator(final Log log)
    {
        this.log = log;
    }

    @Override
    public boolean acceptsURL(final String url) throws SQLException
    {
        return OracleEmulatorContainer.acceptsURL(url);
    }

    @Override
    public void close()
    {
        final Set<String> containers = new LinkedHashSet<>(this.containers);
        for (final String containerName : containers)
        {
            try
            {
                deleteContainer(containerName);
            }
            catch (Throwable t)
            {
                log.finest(t);
            }
        }
    }

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException
    {
        Connection conn = null;
        if (acceptsURL(url))
        {
            final OracleEmulatorUrl emulatorUrl = OracleEmulatorUrl.valueOf(url);
            final int errorCode = OracleEmulator.errorCode.get();
            if (errorCode != -1)
            {
                throw emulatorUrl.with(errorCode).connectionError();
            }
            createContainer(emulatorUrl.container());
            final OracleEmulatorContainer container = _container(emulatorUrl);
            conn = adapt(container, emulatorUrl, info);
        }
        return conn;
    }

    /**
     * Convenience method for connecting to container with user.
     *
     * @param container The container.
     * @param user The user.
     * @return connection
     * @throws SQLException If the connection fails.
     */

    public Connection connect(final String container, final String user)
        throws SQLException
    {
        return connect(url(container), new SortedProperties(
            "user", user));
    }

    /**
     * Returns the container for <em>containerName</em>.
     *
     * @param containerName The container name.
     * @return The container.
     * @throws SQLException If the container could not be returned.
     */
    public OracleEmulatorContainer container(final String containerName)
        throws SQLException
    {
        final OracleEmulatorUrl url = _url(containerName);
        return _container(url);
    }

    /**
     * Creates container.
     *
     * @param container The container.
     */
    public void createContainer(final String container)
    {
        if (OracleEmulatorContainer.createContainer(log, container))
        {
            containers.add(container);
        }
    }

    /**
     * Creates schema in container.
     *
     * @param containerName The container.
     * @param name The name of the schema.
     * @throws SQLException If the schema creation fails.
     */

    public void createSchema(final String containerName, final String name)
        throws SQLException

    {
        final OracleEmulatorUrl url = _url(containerName);
        final OracleEmulatorContainer container = _container(url);
        container.createSchema(name);
    }

    /**
     * Deletes container.
     *
     * @param container The container.
     */
    public void deleteContainer(final String container)
    {
        OracleEmulatorContainer.deleteContainer(log, container);
        containers.remove(container);
    }

    @Override
    public int getMajorVersion()
    {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info)
        throws SQLException
    {
        throw new SQLException();
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * Returns the log.
     *
     * @return The log.
     */
    public Log log()
    {
        return log;
    }

    private OracleEmulatorContainer _container(final OracleEmulatorUrl url)
            throws SQLException
    {
        return OracleEmulatorContainer.container(log, url);
    }

    private Connection adapt(final OracleEmulatorContainer container, final OracleEmulatorUrl url,
            final Properties info) throws SQLException
    {
        final Connection conn = container.connect(url, info);
        if (conn == null)
        {
            return null;
        }
        final String user = info == null ? null : info.getProperty("user");
        // SYSTEM, an account of every server, gets its schema in Derby only by using it
        if (user != null && !user.isEmpty() && !user.equalsIgnoreCase("SYSTEM")
                && OracleEmulatorDictionary.schema(conn, user.toUpperCase()) == null)
        {
            conn.close();
            throw OracleEmulatorException.invalidCredentials();
        }
        final boolean isNonContainer = NON_CONTAINER_URL.equals(url.toString());
        if (isNonContainer)
        {
            return OracleEmulatorConnection.connection(null, null, conn);
        }
        final Function<String, Connection> connectionMapper = (final String name) ->
        {
            try
            {
                final OracleEmulatorContainer switched = container(name);
                return switched.connection();
            }
            catch (SQLException e)
            {
                if (e.getErrorCode() == DERBY_DATABASE_NOT_FOUND)
                {
                    throw new UndeclaredThrowableException(OracleEmulatorException.containerDoesNotExist(name));
                }
                throw new UndeclaredThrowableException(e);
            }
        };
        return OracleEmulatorConnection.connection(connectionMapper, container.name(), conn);
    }

    static final int MAJOR_VERSION = 0x0C;
    static final int MINOR_VERSION = 0x02;
    private static final int DERBY_DATABASE_NOT_FOUND = 40000;
    private static final AtomicInteger errorCode = new AtomicInteger(-1);
    private static final String NON_CONTAINER_URL = url(OracleEmulatorContainer.NON_CONTAINER);

    static
    {
        try
        {
            DriverManager.registerDriver(new OracleEmulator());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns the CDB name.
     *
     * @return name of CDB.
     */
    public static String cdbName()
    {
        return OracleEmulatorContainer.CDB_ROOT;
    }

    /**
     * Clear error code set by <em>errorCode</em>.
     *
     */
    public static void clearError()
    {
        errorCode.set(-1);
    }

    /**
     * Sets <em>errorCode</em> to be returned from {@link #connect(String, Properties)} when URL is of the form:
     * <em>jdbc:emulator:</em> + container name.
     *
     * @param errorCode The error code.
     */
    public static synchronized void errorCode(final int errorCode)
    {
        OracleEmulator.errorCode.compareAndSet(-1, errorCode);
    }

    /**
     * Tests if the connection is ducked as an emulator connection.
     *
     * @param conn The connection to test
     * @return True if conn is an emulator connection.
     */
    public static boolean isEmulatorConnection(final Connection conn)
    {
        return OracleEmulatorContainer.isEmulatorConnection(conn);
    }

    /**
     * Returns the non-container name.
     *
     * @return name of non container.
     */
    public static String nonContainerName()
    {
        return OracleEmulatorContainer.NON_CONTAINER;
    }

    /**
     * Returns the URL for non-container
     *
     * @return URL for the non container.
     */
    public static String url()
    {
        return NON_CONTAINER_URL;
    }

    /**
     * Returns the URL for <em>container</em>.
     *
     * @param container The container name
     * @return URL for the container. As if created via
     *         {@link OracleEmulatorUrl#toString()}
     */
    public static String url(final String container)
    {
        return _url(container).toString();
    }

    private static OracleEmulatorUrl _url(final String container)
    {
        return OracleEmulatorUrl.builder().container(container).build();
    }
}
