package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * An emulated container backed by a Derby database: in memory, or in the folder that the system property
 * {@value #FOLDER} names, so that separate runs share the containers.
 * 
 *
 */
public class OracleEmulatorContainer 
{ 
    private final Driver target;
    private final OracleEmulatorUrl url;
    
    static final String NON_CONTAINER = "ORCL11G";
    static final String CDB_ROOT = "CDB$ROOT";

    /** The system property naming the folder that keeps the containers. */
    public static final String FOLDER = "dbtools.emulator.folder";
  
    private static final String JAVA_DB_URL_PREFIX = System.getProperty(FOLDER) == null ? "jdbc:derby:memory:_TEST_"
            : "jdbc:derby:" + new File(System.getProperty(FOLDER)).getAbsolutePath() + File.separator;
    private static final Set<String> CREATED = new ConcurrentSkipListSet<>();
    private static final String EMULATOR_URL_PREFIX = "jdbc:emulator:";
    
    private static final String CREATE_DB = ";create=true";
    private static final String DROP_DB = ";drop=true";
    
    /**
     * Returns the URL for <em>name</em>.
     * If <em>name</em> is null or empty, {@link #NON_CONTAINER} is used as the name.
     * 
     * @param name The name of the container.
     * @return URL for the container.
     * 
     */
    public static String url(final String name)
    { 
        final String normalized = NullOrEmpty.nullOrEmpty(name) ? NON_CONTAINER.toUpperCase() : name.toUpperCase();
        return EMULATOR_URL_PREFIX + normalized;
    }
    
    /**
     * Creates a container for <em>url</em> using <em>target</em>.
     * 
     * @param url The url this container is created for.
     * @param target The target driver.
     */
     private OracleEmulatorContainer(final OracleEmulatorUrl url, final Driver target)
    { 
        Objects.requireNonNull(url);
        Objects.requireNonNull(target);
        this.url = url;
        this.target = target; 
    }
 
    /**
     * Convenience connect for the given user.
     * 
     * @param user The user specified when connecting
     * @return connection
     * @throws SQLException If the connection fails
     */
    public Connection connect(final String user) throws SQLException
    {
        return connect(url(), new SortedProperties("user", user));
    }
    
    /**
     * Connects to the container if <em>url</em> is the same as the container's.
     * 
     * @param url The URL to test with.
     * @param info The connection properties.
     * @return The connection if the container's and the <em>url</em> are compatible.
     * @throws SQLException If the connection fails.
     */
    public Connection connect(final OracleEmulatorUrl url, final Properties info) throws SQLException
    {
        Connection conn = null;
        if (this.url.equals(url))
        {
            if ( url.hasError() == false )
            {
                final String targetUrl = targetURL();
                conn = target.connect(targetUrl, info); 
            }
            else
            {
                throw url.connectionError();
            }
        }
        
        return conn;
    }
    
    /**
     * Convenience connect with default Properties()
     *
     * @return The The new connection.
     * @throws SQLException If the connect fails.
     */
    public Connection connection() throws SQLException
    {
        return connect(url(), new Properties());
    }
 
    /**
     * Creates a schema using a connection for the user <em>name</em>.
     * The connection is closed afterwards.
     * 
     * @param name The name of the schema.
     * @throws SQLException If the operation fails.
     * @see OracleEmulatorContainer#connect(String)
     */
    public void createSchema(final String name) throws SQLException
    {
        try (final Connection conn = connect(url(), new SortedProperties("user", name)))
        { 
            try (final PreparedStatement ps = conn.prepareStatement("CREATE SCHEMA " + name.toUpperCase()))
            {
                ps.executeUpdate();
            } 
        }
    }
    
    /**
     * Returns the target properties
     * @param info The properties
     * @return The driver property info for the connection.
     * @throws SQLException If the operation fails.
     */
    public DriverPropertyInfo[] getPropertyInfo(final Properties info)
            throws SQLException
    {
        return target.getPropertyInfo(targetURL(), info);
    }
    
    /**
     * Returns the kind of container.
     * @return The kind of container.
     */
    public Kind kind()
    { 
       return Kind.kind(url.container());
    }
    
    /**
     * Returns the container name.
     * 
     * @return The container name.
     */
    public String name()
    {
        return url.container();
    }
    
    @Override
    public String toString()
    {
        return url.toString();
    } 
    
    private OracleEmulatorUrl url()
    {
        return url;
    }
    
    private String targetURL()
    {
        return JAVA_DB_URL_PREFIX + url.container();
    }
 
    /**
     * Container kind.
     * 
     *
     */
    public static enum Kind
    {
        /**
         * Container database
         */
        CDB(1),
        /**
         * Non container
         */
        NON_CONTAINER(0),
        /**
         * Pluggable database
         */
        PDB(3);

        private final int containerId;

        public static Kind kind(final String containerName)
        {
            if (OracleEmulatorContainer.NON_CONTAINER.equals(containerName))
            {
                return NON_CONTAINER;
            }
            if (CDB_ROOT.equals(containerName))
            {
                return CDB;
            }
            return PDB;
        }

        private Kind(int containerId)
        {
            this.containerId = containerId;
        }

        /**
         * Returns the container id.
         * 
         * @return The container id.
         */
        public int containerId()
        {
            return containerId;
        }
    }
    
    /**
     * Tests if <em>url</em> is a valid emulator URL.
     * 
     * @param url The URL to test.
     * @return True if <em>url</em> is a valid emulator URL.
     */
    public static boolean acceptsURL(String url)
    {
       return OracleEmulatorUrl.isValid(url);
    }
    
    /**
     * Tests if the connection is ducked as an emulator connection.
     *
     * @param conn The connection to test
     * @return True if conn is an emulator connection.
     */
    public static boolean isEmulatorConnection(final Connection conn)
    { 
        try
        { 
            final DatabaseMetaData metadata = conn.getMetaData();
            if ( metadata == null )
            {
                return false;
            }
            final String url = metadata.getURL();
            return OracleEmulatorUrl.isValid(url) || url.startsWith(JAVA_DB_URL_PREFIX);
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    
    /**
     * Returns container name for URL.
     * 
     * @param url An Emulator URL.
     * @return The container name.
     */
    public static String containerName(String url)
    {
        return url.substring(EMULATOR_URL_PREFIX.length());
    }
    
    /**
     * Drops a database.
     * 
     * @param log The log.
     * @param container The name of the container.
     */
    static void deleteContainer(final Log log, final String container)
    { 
        final String targetUrl = JAVA_DB_URL_PREFIX + container + DROP_DB;
       
        try
        {
           final Driver target = targetDriver();
           CREATED.remove(container);
           try (final Connection conn = target.connect(targetUrl, new Properties()))
           {
               // Connecting with the drop attribute drops the database.
           }
           catch (SQLNonTransientConnectionException e)
           {
               log.finest(e);
           }
        }
        catch (Throwable t)
        {
            log.finest(t);
            throw new IllegalStateException();
        }
    }
    
    /**
     * Creates a database if it does not exist.
     * 
     * @param log The log.
     * @param container The name of the container.
     * @return <code>True</code> If the database was successfully created. False otherwise.
     */
    static boolean createContainer(final Log log, final String container)
    {
        final String targetUrl = JAVA_DB_URL_PREFIX + container + CREATE_DB;
        
        try
        { 
           final Driver target = targetDriver();
           try (final Connection conn = target.connect(targetUrl, new Properties()))
           {
               final SQLWarning warning = conn.getWarnings();
               CREATED.add(container);
               if (warning == null)
               {
                   try (final Statement stmt = conn.createStatement())
                   {
                       for (final String function : OracleEmulatorDictionary.FUNCTIONS)
                       {
                           stmt.executeUpdate(function);
                       }
                       for (final String view : OracleEmulatorDictionary.VIEWS)
                       {
                           stmt.executeUpdate(view);
                       }
                   }
               }
               return warning == null;
           }
        }
        catch (Throwable t)
        {
            log.finest(t);
            return false;
        }
    }
    
    /**
     * Returns a container for <em>url</em>
     * 
     * @param log The log.
     * @param url The URL to get the container for.
     * @return New container
     * @throws IllegalStateException If the container could not be created.
     */
    static OracleEmulatorContainer container(final Log log, final OracleEmulatorUrl url)
    {
        try
        {
            final Driver target = targetDriver();
            return new OracleEmulatorContainer(url, target);
        }
        catch (Throwable t)
        {
            log.finest(t);
            throw new IllegalStateException(t);
        }
    }
    
    /**
     * Returns the names of the containers that exist: those created in this run, and those in the folder.
     *
     * @return The container names, sorted.
     */
    static Set<String> names()
    {
        final Set<String> names = new TreeSet<>(CREATED);
        final File[] folders = System.getProperty(FOLDER) == null ? null : new File(System.getProperty(FOLDER)).listFiles();
        for (final File folder : folders == null ? new File[0] : folders)
        {
            if (new File(folder, "service.properties").isFile())
            {
                names.add(folder.getName());
            }
        }
        return names;
    }

    private static Driver targetDriver()
    {
        return (Driver) Reflections.newInstance(Reflections.clazz("org.apache.derby.jdbc.EmbeddedDriver"));
    }
}
