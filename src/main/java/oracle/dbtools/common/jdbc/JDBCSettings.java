package oracle.dbtools.common.jdbc;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.ucp.ConnectionCleanupMode;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * This class is a central location for defined JDBC settings
 */
@Provides
public abstract class JDBCSettings {
    /** The ADMIN role */
    public static final String ADMINISTRATOR_ROLE_NAME = "jdbc.auth.admin.role";

    public static final String CONNECTION_CLEANUP_MODE = "jdbc.cleanup.mode";
    public static final String CONNECTION_USE_COUNT = "jdbc.MaxConnectionReuseCount";
    public static final String CONNECTION_USE_TIME = "jdbc.MaxConnectionReuseTime";
    public static final String SECONDS_TO_TRUST_IDLE_CONNECTION = "jdbc.SecondsToTrustIdleConnection";
    /** Custom URL */
    public static final String CUSTOM_URL = "db.customURL";
    /** The db connection type */
    public static final String DB_CONNECTION_TYPE = "db.connectionType";
    /** Invalid pool timeouts */
    public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
    /** Whether to track resources used in JDBC code */
    public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";
    /** The default database user */
    public static final String DEFAULT_USER = "ORDS_PUBLIC_USER";
    /** Host of oracle instance */
    public static final String HOST = "db.hostname";
    /** JDBC Authentication enabled */
    public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
    /** The name of a provider of a JDBC Driver */
    public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
    /** The default type of connection to make */
    public static final String JDBC_DRIVER_TYPE = "jdbc.DriverType";
    /** JDBC connection inactivity time out in seconds */
    public static final String JDBC_INACTIVITY_TIMEOUT = "jdbc.InactivityTimeout";
    /** The default JDBC connection inactivity time out in seconds */
    public static final int JDBC_INACTIVITY_TIMEOUT_DEFAULT = 1800;
    /** Jdbc initial limit/pool size */
    public static final String JDBC_INITIAL_LIMIT = "jdbc.InitialLimit";
    /** The default Jdbc initial limit */
    public static final int JDBC_INITIAL_LIMIT_DEFAULT = 3;
    /** Jdbc max limit/pool size */
    public static final String JDBC_MAX_LIMIT = "jdbc.MaxLimit";
    /** The default Jdbc max limit */
    public static final int JDBC_MAX_LIMIT_DEFAULT = 10;
    /** Jdbc max statement limit */
    public static final String JDBC_MAX_STATEMENTS_LIMIT = "jdbc.MaxStatementsLimit";
    /** Default max statement limit for jdbc */
    public static final int JDBC_MAX_STATEMENTS_LIMIT_DEFAULT = 10;
    /** Jdbc min limit/pool size */
    public static final String JDBC_MIN_LIMIT = "jdbc.MinLimit";
    /** The default jdbc min limit */
    public static final int JDBC_MIN_LIMIT_DEFAULT = 2;
    /** Configure statement timeout on JDBC */
    public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
    /**  Database password */
    public static final String PASSWORD = "db.password";
    /** The PL/SQL Gateway "mode" */
    public static final String PLSQL_GATEWAY_MODE = "plsql.gateway.mode";
    /** The Time taken to destroy idle connections on JDBC */
    public static final String POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";
    /** The default timeout for destroying connections */
    public static final String POOL_DESTROY_TIMEOUT_DEFAULT = "5m";
    /** Port of oracle instance */
    public static final String PORT = "db.port";
    /** Whether Rest Enabled SQL is turned on */
    public static final String REST_ENABLED_SQL_ENABLED = "restEnabledSql.active";
    /** Service name of oracle instance */
    public static final String SERVICE = "db.servicename";
    /** Suffix of the service name of oracle instance */
    public static final String SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
    /** SID of oracle instance, when no service name is given */
    public static final String SID = "db.sid";
    /** TNS URL key */
    public static final String TNS_ALIAS = "db.tnsAliasName";
    /** TNS URL directory */
    public static final String TNS_DIRECTORY = "db.tnsDirectory";
    /**  Database user */
    public static final String USER = "db.username";
    
    public static final String WALLET_CACHE_FOLDER = "db.wallet.cache";
    public static final String WALLET_CACHE_FOLDER_DEFAULT = System.getProperty("java.io.tmpdir")
                                                             + File.separator
                                                             + Version.INSTANCE.getProductAbbreviation()
                                                             + "-wallet-cache";

    /**
     * Create a {@link Translatable} using {@code messageId} with the provided list of
     * {@code arguments}.
     *
     * @param messageId A unique message identifier
     * @param arguments Arguments relating to the message
     * @return A {@link Translatable} instance
     */
    private static final Translatable message(final String messageId, final Object ... arguments) {
        return DbCommonMessages.from(messageId, arguments);
    }

    @Named(ADMINISTRATOR_ROLE_NAME)
    private static final ConfigurationSetting  _ADMINISTRATOR_ROLE_NAME = setting().build();
    @Named(CONNECTION_CLEANUP_MODE)
    private static final ConfigurationSetting  _CONNECTION_CLEANUP_MODE = setting(ConnectionCleanupMode.class, ConnectionCleanupMode.RECYCLE);
    @Named(CONNECTION_USE_COUNT)
    private static final ConfigurationSetting  _CONNECTION_USE_COUNT = setting(1000);
    @Named(CUSTOM_URL)
    private static final ConfigurationSetting  _CUSTOM_URL = setting().description(message("CUSTOM_URL_DESCRIPTION")).build();
    @Named(DB_CONNECTION_TYPE)
    private static final ConfigurationSetting  _DB_CONNECTION_TYPE = setting().description(message("DB_CONN_TYPE_DESCRIPTION")).build();
    @Named(DB_INVALID_POOL_TIMEOUT)
    private static final ConfigurationSetting  _DB_INVALID_POOL_TIMEOUT = setting(new TimeDuration(15, TimeUnit.MINUTES)).modify().global(true).build();
    @Named(DEBUG_TRACK_RESOURCES)
    private static final ConfigurationSetting  _DEBUG_TRACK_RESOURCES = setting(false);
    @Named(HOST)
    private static final ConfigurationSetting  _HOST = setting().description(message("HOST_DESCRIPTION")).build();
    @Named(JDBC_AUTHENTICATION_ENABLED)
    private static final ConfigurationSetting  _JDBC_AUTHENTICATION_ENABLED = setting(false, message("JDBC_AUTH_ENABLED_DESCRIPTION"));
    @Named(JDBC_DRIVER_NAME)
    private static final ConfigurationSetting  _JDBC_DRIVER_NAME = setting().description(message("JDBC_DRIVER_NAME_DESCRIPTION")).build();
    @Named(JDBC_DRIVER_TYPE)
    private static final ConfigurationSetting  _JDBC_DRIVER_TYPE = setting("thin", message("JDBC_DRIVER_TYPE_DESCRIPTION"));
    @Named(JDBC_INACTIVITY_TIMEOUT)
    private static final ConfigurationSetting  _JDBC_INACTIVITY_TIMEOUT = setting(JDBC_INACTIVITY_TIMEOUT_DEFAULT, message("JDBC_INACTIVITY_TIMEOUT_DESCRIPTION"));
    @Named(JDBC_INITIAL_LIMIT)
    private static final ConfigurationSetting  _JDBC_INITIAL_LIMIT = setting(JDBC_INITIAL_LIMIT_DEFAULT, message("JDBC_INITIAL_LIMIT_DESCRIPTION"));
    @Named(JDBC_MAX_LIMIT)
    private static final ConfigurationSetting  _JDBC_MAX_LIMIT = setting(JDBC_MAX_LIMIT_DEFAULT, message("JDBC_MAX_LIMIT_DESCRIPTION"));
    @Named(JDBC_MAX_STATEMENTS_LIMIT)
    private static final ConfigurationSetting  _JDBC_MAX_STATEMENTS_LIMIT = setting(JDBC_MAX_STATEMENTS_LIMIT_DEFAULT, message("JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION"));
    @Named(JDBC_MIN_LIMIT)
    private static final ConfigurationSetting  _JDBC_MIN_LIMIT = setting(JDBC_MIN_LIMIT_DEFAULT, message("JDBC_MIN_LIMIT_DESCRIPTION"));
    @Named(JDBC_STATEMENT_TIMEOUT)
    private static final ConfigurationSetting  _JDBC_STATEMENT_TIMEOUT = setting(new TimeDuration(15, TimeUnit.MINUTES));
    @Named(PASSWORD)
    private static final ConfigurationSetting  _PASSWORD = setting().secure(true).description(message("PASSWORD_DESCRIPTION")).build();
    @Named(PLSQL_GATEWAY_MODE)
    private static final ConfigurationSetting  _PLSQL_GATEWAY_MODE = setting("disabled");
    @Named(POOL_DESTROY_TIMEOUT)
    private static final ConfigurationSetting  _POOL_DESTROY_TIMEOUT = setting(TimeDuration.parse(POOL_DESTROY_TIMEOUT_DEFAULT));
    @Named(PORT)
    private static final ConfigurationSetting  _PORT = setting(1521, message("PORT_DESCRIPTION"));
    @Named(REST_ENABLED_SQL_ENABLED)
    private static final ConfigurationSetting  _REST_ENABLED_SQL_ENABLED = setting(false);
    @Named(SERVICE)
    private static final ConfigurationSetting  _SERVICE = setting().description(message("SERVICE_DESCRIPTION")).build();

    @Named(SERVICE_NAME_SUFFIX)
    private static final ConfigurationSetting  _SERVICE_NAME_SUFFIX = setting().defaultValue(null).build();
    @Named(SID)
    private static final ConfigurationSetting  _SID = setting().description(message("SID_DESCRIPTION")).build();
    @Named(TNS_ALIAS)
    private static final ConfigurationSetting  _TNS_ALIAS = setting().description(message("TNS_ALIAS_DESCRIPTION")).build();
    @Named(TNS_DIRECTORY)
    private static final ConfigurationSetting  _TNS_DIRECTORY = setting().description(message("TNS_DIRECTORY_DESCRIPTION")).build();
    @Named(USER)
    private static final ConfigurationSetting  _USER = setting(DEFAULT_USER, message("USER_DESCRIPTION"));
    @Named(WALLET_CACHE_FOLDER)
    private static final ConfigurationSetting  _WALLET_CACHE_FOLDER = setting(WALLET_CACHE_FOLDER_DEFAULT).modify().global(true).build();
}
