/*
 * Runs the interactive console dialogue for install, repair and uninstall, and returns the answers
 * as a flat string map that later setup steps consume. installerPrompts picks one of three flows
 * by install type. Each flow optionally reads an existing pool configuration from a config folder
 * and database pool, then collects admin or proxy-user credentials and connection details. It
 * hands those to the matching schema, repair or uninstall setup object, which returns the schema
 * parameters. The install flow adds the PL/SQL gateway choice. Each flow ends with an optional log
 * folder prompt unless the setup result sets installer to "skip". Values from the command line
 * (defaultSettings) take precedence over the stored configuration when choosing what to offer as
 * each prompt's default.
 */
package oracle.dbtools.installer.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.SchemaSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Dialogue object built only through builder(), which rejects a null console; one instance serves
 * one run of the chosen install type.
 */
public class InstallPrompts extends BaseCLI {

	private final CommandConsole console;
	/**
	 * Command-line option values keyed by option name (for example "db-port", "db-pool",
	 * "gateway-mode"); never null after Builder.build, and a key's mere presence can change a
	 * default choice.
	 */
	private final Map<String, String> defaultSettings;
	/**
	 * Passed only to InstallMigrate when a legacy configuration is migrated.
	 */
	private final Map<String, ConfigurationSetting> settings;
	private final InstallType installType;
	private final Log log;
	
	// Installation menu prompts
	private final static String CHOICE_ENABLE_REST = "1";
	private final static String CHOICE_ENABLE_REST_GATEWAY = "2";
	private final static String CHOICE_ENABLE_GATEWAY = "3";
	/**
	 * TNS is "2" and custom URL "3" because DB_CONN_TYPE_PROMPT lists basic, TNS, custom in that
	 * order.
	 */
	private final static String CHOICE_DB_CONN_BASIC = "1";
	private final static String CHOICE_DB_CONN_CUSTOM_URL = "3";
	private final static String CHOICE_DB_CONN_TNS = "2";
	
	/**
	 * Second option of INSTALLATION_PROMPT, the install/upgrade-only choice that sets db-only to
	 * true.
	 */
	private final static String CHOICE_DB_ONLY = "2";
	private final static String CHOICE_DB_SERVICE_NAME = "1";
	private final static String CHOICE_DB_SID = "2";
	private final static String CHOICE_SPECIFY_CONN = "2";
	private final static String CHOICE_SPECIFY_DB_POOL = "2";
	private final static String CHOICE_SPECIFY_LOG_FOLDER = "1";
	/**
	 * First option of the repair and uninstall connection-type prompts, meaning read the
	 * connection from a pool configuration.
	 */
	private final static String CHOICE_USE_CONFIG = "1";
	private final static String DEFAULT_LOG_FOLDER_NAME = "logs";
	private final static String DEFAULT_POOL_FOLDER = "default";
	/**
	 * Literal text compared against gateway user entries parsed from the schema parameters, not a
	 * Java null.
	 */
	private final static String NULL_STR = "null";

	private static final int MAX_PORT_NUMBER = 65535;
	/**
	 * The pool-name loop allows this many retries after the first attempt, so six entries in all
	 * before giving up.
	 */
	private static final int MAX_TRIES_DB_POOL_NAME = 5;

	private InstallPrompts(CommandConsole console, Log log, Map<String, String> defaultSettings, InstallType installType, Map<String, ConfigurationSetting> settings) {
		this.console = console;
		this.log = log;
		this.defaultSettings = defaultSettings;
		this.installType = installType;
		this.settings = settings;
	}

	/**
	 * Equality and hashing look only at defaultSettings and installType; console, log and settings
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof InstallPrompts))
			return false;
		InstallPrompts other = (InstallPrompts) obj;
		return Objects.equals(defaultSettings, other.defaultSettings) && installType == other.installType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(defaultSettings, installType);
	}

	@Override
	public String toString() {
		return "InstallPrompts [defaultSettings=" + defaultSettings + ", installType=" + installType + "]";
	}

	/**
	 * Dispatches on installType; any type without a flow of its own, such as a status check,
	 * yields an empty map without prompting.
	 */
	public Map<String, String> installerPrompts() throws Exception {
		try {
			switch (this.installType) {
			case INSTALL:
				return installPrompts();
			case INSTALL_REPAIR:
				return installRepairPrompts();
			case UNINSTALL:
				return uninstallPrompts();
			default:
				return Maps.empty();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Install flow: installation type, then config and pool unless db-only chose explicit
	 * connection details, then proxy user plus connection, admin user, schema parameters, gateway
	 * mode and finally the log folder.
	 */
	public Map<String, String> installPrompts() throws Exception {
		displayInstallTitle();
		ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();
		// db-only
		Map<String, String> installTypeMap = promptInstallationType();
		installMap.add(installTypeMap);
		
		boolean useConfig = true;
		// db-only is stored as the text "true" or "false" by promptInstallationType, so it is
		// parsed back to a boolean here.
		boolean isDbOnly = installTypeMap.containsKey("db-only") && Boolean.parseBoolean(installTypeMap.get("db-only"));
		if (isDbOnly) {
			// Only a db-only install asks whether to use a pool configuration; a full install
			// always goes through the config folder.
			String choice = INSTALL_CONN_TYPE_PROMPT.prompt(console);
			if (CHOICE_SPECIFY_CONN.equals(choice)) {
				useConfig = false;
			}
		} 

		// configuration and database pool
		Configuration conf = null;
		if (useConfig) {
			Map<String, String> configLocMap = promptConfigLocation(true);
			Map<String, String> dbPoolMap = promptDbPool(configLocMap.get("config"));
			// folder.status is set by promptFolder; only a folder that already exists can hold a
			// configuration worth migrating and reading.
			if (configLocMap.containsKey("folder.status") && "folder.exists".equals(configLocMap.get("folder.status"))) {
				// handle existing configuration
				String configLoc = configLocMap.get("config");
				String dbPool = dbPoolMap.get("db-pool");
				// May return a different folder if a legacy layout was migrated, and that new path
				// is then used for reading and for the result.
				Path configPath = checkMigrateLegacyConfig(configLoc, dbPool);
				if (!configLoc.equals(configPath.toString())) {
					log.info(InstallCommandLineMessages.format("INFO_MIGRATE_CONFIG_PATH_CHANGED", configPath.toString(), configLoc));
				}
				conf = getConfiguration(configPath.toString(), dbPool);
				// Only the possibly migrated config path and the pool are recorded here, so the
				// folder.status entry from configLocMap is left out in this branch.
				installMap.add("config", configPath.toString()).add(dbPoolMap);

			} else {
				installMap.add(configLocMap).add(dbPoolMap);
			}
		}

		// proxy user and database connection
		Map<String, String> proxyUserConnInfoMap = Maps.merge(promptProxyUserDbConnInfo(conf), promptAdminUser());
		Map<String, String> schemaParams = getSchemaParameters(conf, proxyUserConnInfoMap);

		// store configuration information based on gateway mode
		Map<String, String> gatewayMap = promptPlSqlGateway(conf, schemaParams, (String) installMap.get("config"), (String) installMap.get("db-pool"));
		Map<String, String> schemaGatewayMap = Maps.merge(schemaParams, gatewayMap);
		installMap.add(schemaGatewayMap);

		// The gateway questions are always asked, but a setup result with installer set to "skip"
		// ends the dialogue before the log folder prompt.
		if ("skip".equals(schemaParams.get("installer"))) {
			return installMap.build();
		}

		Map<String, String> logFolderMap = promptLogFolder();
		return installMap.add(logFolderMap).build();
	}

	/**
	 * Repair flow: optional pool configuration, then admin credentials and connection, then repair
	 * parameters and the log folder; no migration and no gateway step.
	 */
	public Map<String, String> installRepairPrompts() throws Exception {
		displayRepairTitle();
		
		ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();
		String choice = REPAIR_CONN_TYPE_PROMPT.prompt(console);
		boolean useConfig = CHOICE_USE_CONFIG.equals(choice);
		
		Configuration conf = null;
		if (useConfig) {
			Map<String, String> configLocMap = promptConfigLocation(false);
			Map<String, String> dbPoolMap = promptDbPool(configLocMap.get("config"));
			// Pool settings are loaded only from a folder that already existed; otherwise the
			// admin prompts start with no stored defaults.
			if (configLocMap.containsKey("folder.status") && "folder.exists".equals(configLocMap.get("folder.status"))) {
				conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
			}
			repairMap.add(configLocMap).add(dbPoolMap);
		}
		
		Map<String, String> adminConnInfoMap = promptAdminDbConnInfo(conf);
		Map<String, String> schemaParams = getSchemaParameters(conf, adminConnInfoMap);
		repairMap.add(schemaParams);

		if ("skip".equals(schemaParams.get("installer"))) {
			return repairMap.build();
		}
		
		Map<String, String> logFolderMap = promptLogFolder();
		return repairMap.add(logFolderMap).build();
	}
	
	/**
	 * Uninstall flow, the same sequence as repair but ending with the uninstall setup's
	 * parameters.
	 */
	public Map<String, String> uninstallPrompts() throws Exception {
		displayUninstallTitle();
		
		ImmutableMap.Builder<String, String> uninstallMap = Immutables.maps().builder();
		String choice = UNINSTALL_CONN_TYPE_PROMPT.prompt(console);
		boolean useConfig = CHOICE_USE_CONFIG.equals(choice);

		Configuration conf = null;
		if (useConfig) {
			Map<String, String> configLocMap = promptConfigLocation(false);
			Map<String, String> dbPoolMap = promptDbPool(configLocMap.get("config"));
			if (configLocMap.containsKey("folder.status") && "folder.exists".equals(configLocMap.get("folder.status"))) {
				conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
			}
			uninstallMap.add(configLocMap).add(dbPoolMap);
		}
		
		Map<String, String> adminConnInfoMap = promptAdminDbConnInfo(conf);
		Map<String, String> schemaParams = getSchemaParameters(conf, adminConnInfoMap);
		uninstallMap.add(schemaParams);
		
		if ("skip".equals(schemaParams.get("installer"))) {
			return uninstallMap.build();
		}

		Map<String, String> logFolderMap = promptLogFolder();
		return uninstallMap.add(logFolderMap).build();
	}

	private void displayInstallTitle() throws IOException {
		this.console.println(InstallCommandLineMessages.from("PROMPT_INSTALL_TITLE", getProductNameVersion()));
		this.console.println(InstallCommandLineMessages.from("INSTALL_SUBTITLE"));
	}

	private void displayRepairTitle() throws IOException {
		this.console.println(InstallCommandLineMessages.from("PROMPT_REPAIR_TITLE", getProductNameVersion()));
		this.console.println(InstallCommandLineMessages.from("REPAIR_SUBTITLE"));
	}

	private void displayUninstallTitle() throws IOException {
		this.console.println(InstallCommandLineMessages.from("PROMPT_UNINSTALL_TITLE", getProductNameVersion()));
		this.console.println(InstallCommandLineMessages.from("UNINSTALL_SUBTITLE"));
	}

	/**
	 * Loads the stored settings of one pool, or returns null when either argument is null or
	 * empty. The pool name "default" maps to the default pool folder, and any other name to a
	 * subfolder of the pools folder, e.g. "sales" resolves to poolsFolder()/sales.
	 */
	private Configuration getConfiguration(String configLoc, String dbPool) throws Exception {
		if (NullOrEmpty.nullOrEmpty(configLoc) || NullOrEmpty.nullOrEmpty(dbPool)) {
			return null;
		}
		
		Path configPath = Paths.get(configLoc);
		Wallets wallets = new Wallets(configPath, null);
		LocalConfiguration globalSettings = new LocalConfiguration(log, configPath);
		LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);
		Path poolFolder = (dbPool != null && !DEFAULT_POOL_FOLDER.equals(dbPool)) ? 
				deps.poolsFolder().resolve(dbPool) : deps.defaultPoolFolder();
		LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
		return locator.conf();
	}
	
	/**
	 * Runs legacy migration when needed and returns the config folder to use afterwards; it stays
	 * the given folder unless migration reported a different "config" value.
	 */
	private Path checkMigrateLegacyConfig(String configLoc, String dbPool) throws Exception {
		if (NullOrEmpty.nullOrEmpty(configLoc) || NullOrEmpty.nullOrEmpty(dbPool)) {
			return null;
		}
		Path configPath = Paths.get(configLoc);
		Map<String, String> migrateMap = migrateLegacyConfigurations(configLoc, dbPool);
		if (!migrateMap.isEmpty()) {
			String modifiedConfig = migrateMap.get("config");
			if (!configPath.toString().equals(modifiedConfig)) {
				configPath = Paths.get(modifiedConfig);
			}
		}
		return configPath;
	}
	
	/**
	 * Returns migration results only for a folder InstallMigrate recognises as a legacy layout;
	 * otherwise an empty map, so the caller keeps the original path.
	 */
	private Map<String, String> migrateLegacyConfigurations(String configLoc, String dbPool) throws Exception {
		Path confPath = Paths.get(configLoc);
		if (InstallMigrate.isLegacyConfiguration(confPath)) {
			InstallMigrate mig = InstallMigrate.builder(log)
					.config(confPath)
					.dbPoolOption(dbPool)
					.using(settings)
					.build();
			return mig.migrateLegacyConfigurations();
		}
		return Maps.empty();
	}
	
	/**
	 * A command-line option wins whenever its key is present, even with an empty value; the stored
	 * configuration setting is consulted only when the option is absent and a configuration was
	 * loaded.
	 */
	private String getConnectionDefaultValue(Configuration conf, String optionKey, String settingKey) {
		String defaultValue = null;
		if (getDefaultSettings().containsKey(optionKey)) {
			defaultValue = getDefaultSettings().get(optionKey);
		} else if (conf != null) {
			defaultValue = conf.get(settingKey);
		}
		return defaultValue;
	}

	/**
	 * Picks the connection type to pre-select in three stages: command-line options, then the
	 * stored db.connectionType, then which stored connection fields are filled in, with "basic" as
	 * the fallback. Within a stage basic is tested before tns and tns before customurl, so
	 * defaults holding both db-port and db-tns-dir give "basic".
	 */
	private String getDefaultConnectionType(Configuration conf) {
		String connType = null;
		Set<String> option = getDefaultSettings().keySet();
		if (option.contains("db-hostname") || 
			option.contains("db-port") || 
			option.contains("db-servicename") 
			|| option.contains("db-sid")) {
			connType = "basic";
		} else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {
			connType = "tns";
		} else if (option.contains("db-custom-url")) {
			connType = "customurl";
		}
		
		if (connType == null && conf != null) {
			connType = conf.get("db.connectionType");
			if (NullOrEmpty.nullOrEmpty(connType)) {
				if (!NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) || 
					!NullOrEmpty.nullOrEmpty(conf.get("db.port")) || 
					!NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) || 
				    !NullOrEmpty.nullOrEmpty(conf.get("db.sid"))) {
					connType = "basic";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) || 
						   !NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory"))) {
					connType = "tns";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.customURL"))) {
					connType = "customurl";
				}
			}
		}
		
		// Covers no options, no configuration, or a configuration with none of the recognised
		// fields.
		if (NullOrEmpty.nullOrEmpty(connType)) {
			connType = "basic";
		}
		return connType;
	}
	
	private Map<String, String> getDefaultSettings() {
		return defaultSettings;
	}
	
	/**
	 * Adds fixed product and schema values and the PDB options derived from defaultSettings to the
	 * connection answers, then lets the setup object for the install type build the final
	 * parameter map. Callers read "installer", "gateway.proxied.info" and "gateway.apex.info" from
	 * that returned map.
	 */
	private Map<String, String> getSchemaParameters(Configuration conf, Map<String, String> dbConnMap)
			throws Exception {
		ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder();
		connMap.add(dbConnMap)
				.add("product.name", Version.INSTANCE.getProductName())
				.add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
				.add("product.version", Version.INSTANCE.getVersion())
				.add("schema.name", "ORDS_METADATA")
				.add("ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"))
				.add("exclude.user.public", "false".toUpperCase())
				.add("install.mode", "install.interactive");

		Map<String, String> pdbMap = pdbOptions(getDefaultSettings());
		connMap.add(pdbMap);
		
		switch (this.installType) {
		case INSTALL:
			// Only install needs a runtime user, taken from the existing pool when one was loaded.
			String runtimeUser = getRuntimeUser(conf);
			connMap.add("runtime.user", runtimeUser);
			return SchemaSetup.builder(console).build().schemaParams(connMap.build());
		case INSTALL_REPAIR:
			return RepairSetup.builder(console).build().repairParameters(connMap.build());
		case UNINSTALL:
			return UninstallSetup.builder(console).build().uninstallParameters(connMap.build());
		case INSTALL_STATUS:
		default:
			return Maps.empty();
		}		
	}
	
	/**
	 * Keeps ORDS_PUBLIC_USER unless the loaded pool is in disabled or proxied gateway mode (a
	 * missing mode counts as disabled) and has a db.username. A pool in direct mode always yields
	 * the default.
	 */
	private String getRuntimeUser(Configuration conf) {
		String runtimeUser = "ORDS_PUBLIC_USER";
		if (conf != null) {
			boolean isDisabledMode = conf.get("plsql.gateway.mode") == null || "disabled".equals(conf.get("plsql.gateway.mode"));
			boolean isProxiedMode = "proxied".equals(conf.get("plsql.gateway.mode"));
			if ((isDisabledMode || isProxiedMode) && !NullOrEmpty.nullOrEmpty(conf.get("db.username"))) {
				runtimeUser = conf.get("db.username");
			}
		}
		return runtimeUser;
	}

	/**
	 * Asks for admin credentials first, then the connection type, and routes to the matching
	 * detail prompts; the admin user and type entries are carried into the returned map.
	 */
	private Map<String, String> promptAdminDbConnInfo(Configuration conf) throws Exception {
		Map<String, String> adminUserMap = promptAdminUser();
		Map<String, String> dbConnTypeMap = promptDbConnType(conf); 
		ImmutableMap<String, String> adminUserConnType = Immutables.maps().builder().add(adminUserMap).add(dbConnTypeMap).build();
		String dbConnType = dbConnTypeMap.get("db.connectionType");
		if ("basic".equals(dbConnType)) {
			return promptBasicConn(adminUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			return promptTnsConn(adminUserConnType, conf);
		} else if ("customurl".equals(dbConnType)) {
			return promptCustomUrlConn(adminUserConnType, conf);
		} else {
			// Reached only if the selected option's settings carry an unrecognised
			// db.connectionType value.
			throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
		}
	}

	/**
	 * The admin name offered comes from the admin-user option, and the password prompt names the
	 * user returned by UserConnect.checkUsername.
	 */
	private Map<String, String> promptAdminUser() throws IOException {
		String defaultAdmin = getDefaultSettings().get("admin-user");
		String adminUser = ADMIN_USER_PROMPT.prompt(console, defaultAdmin);
		adminUser = UserConnect.checkUsername(adminUser);
		Prompt adminUserPassword = Prompt.builder()
				.instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser), Prompt.Type.PASSWORD)
				.build();
		String adminPwd = adminUserPassword.prompt(console);
		// Passwords leave this class encoded by Passwords.goingOut and prefixed with '@'; other
		// passwords in this class follow the same convention.
		adminPwd = '@' + Passwords.goingOut(adminPwd);
		return Immutables.maps().builder()
				.add("sys.user", adminUser)
				.add("sys.password", adminPwd)
				.build();
	}
	
	/**
	 * Collects host, port and either a service name or a SID. Service name is pre-selected unless
	 * only a SID default exists, so a configuration holding just db.sid pre-selects choice "2".
	 */
	private Map<String, String> promptBasicConn(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		String defaultHost = getConnectionDefaultValue(conf, "db-hostname", "db.hostname");
		String defaultPort = getConnectionDefaultValue(conf, "db-port", "db.port");
		String defaultServiceName = getConnectionDefaultValue(conf, "db-servicename", "db.servicename");
		String defaultSid = getConnectionDefaultValue(conf, "db-sid", "db.sid");
		
		String defaultChoice = (defaultServiceName != null) ? CHOICE_DB_SERVICE_NAME :
			(defaultSid != null) ? CHOICE_DB_SID : CHOICE_DB_SERVICE_NAME;
		
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

		String host = DB_HOST_NAME_PROMPT.prompt(console, defaultHost);
		connInfoMap.add("db.hostname", host);
		// Port entry is re-asked until it is a whole number in 1..65535.
		String port = promptPortNumber(DB_PORT_PROMPT, defaultPort);
		connInfoMap.add("db.port", port);
		String choose = DB_SERVICENAME_OR_SID_PROMPT.prompt(console, defaultChoice);
		// Any answer other than choice "1" is treated as SID, and only the chosen field is
		// recorded.
		if (CHOICE_DB_SERVICE_NAME.equals(choose)) {
			String serviceName = DB_SERVICE_NAME_PROMPT.prompt(console, defaultServiceName);
			connInfoMap.add("db.servicename", serviceName);
		} else {
			String sid = DB_SID_PROMPT.prompt(console, defaultSid);
			connInfoMap.add("db.sid", sid);
		}
		return connInfoMap.build();
	}
	
	/**
	 * create is true for install, so a missing folder can be accepted, and false for repair and
	 * uninstall; the returned map carries "config" and may carry "folder.status".
	 */
	private Map<String, String> promptConfigLocation(boolean create) throws IOException {
		String defaultConfig = getDefaultSettings().get("config");
		Map<String, String> configMap = promptFolder(console, log, CONFIG_LOCATION_PROMPT, defaultConfig, "config", create);
		return Immutables.maps().builder()
				.add(configMap)
				.build();
	}

	private Map<String, String> promptCustomUrlConn(Map<String, String> userConnTypeMap, Configuration conf ) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		String defaultCustomUrl = getConnectionDefaultValue(conf, "db-custom-url", "db.customURL");
		String customUrl = DB_CUSTOMURL_PROMPT.prompt(console, defaultCustomUrl);
		connInfoMap.add("db.customURL", customUrl);
		return connInfoMap.build();
	}

	/**
	 * Converts the default connection type into the menu position to pre-select; the chosen
	 * option's attached settings supply db.connectionType.
	 */
	private Map<String, String> promptDbConnType(Configuration conf) throws IOException {
		String defaultConnType = getDefaultConnectionType(conf);
		String defaultChoice;
		if ("basic".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_BASIC;
		} else if ("tns".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_TNS;
		} else if ("customurl".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_CUSTOM_URL;
		} else {
			defaultChoice = CHOICE_DB_CONN_BASIC;
		}
		String value = DB_CONN_TYPE_PROMPT.prompt(console, defaultChoice);
		Map<String, String> dbConnTypeMap = DB_CONN_TYPE_PROMPT.getOptionSettings(value);
		return Immutables.maps().builder().add(dbConnTypeMap).build();
	}

	/**
	 * Chooses the pool name: "default", or a name the user types when the default option is
	 * declined. Install names must match the naming pattern, while repair and uninstall names must
	 * already exist under the config folder's databases directory. Failing that six times throws
	 * an IOException.
	 */
	private Map<String, String> promptDbPool(String configLoc) throws IOException {
		// Either option spelling, db-pool or p, pre-selects entering a pool name.
		String defaultChoice = getDefaultSettings().containsKey("db-pool") || getDefaultSettings().containsKey("p") ? 
				CHOICE_SPECIFY_DB_POOL : null;
		String value = CONFIG_DB_POOL_TYPE_PROMPT.prompt(console, defaultChoice);
		Path configPath = Paths.get(configLoc);
		
		Path poolPath = null;
		String dbPool = DEFAULT_POOL_FOLDER;
		if (CHOICE_SPECIFY_DB_POOL.equals(value)) {
			String defaultPoolName = getDefaultSettings().get("db-pool");
			if (NullOrEmpty.nullOrEmpty(defaultPoolName)) {
				defaultPoolName = getDefaultSettings().get("p");
			}
			// Must be valid db pool name format:dashes optional, but not at the start or end of name; downcase only
			String regEx = "^[a-z0-9]+(-[a-z0-9]+)*$";
			// An invalid pool name from the command line is reported and dropped, so the user must
			// type one instead of accepting it.
			if (!NullOrEmpty.nullOrEmpty(defaultPoolName) && (installType == InstallType.INSTALL) && (!defaultPoolName.matches(regEx)) ) {
				console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_INVALID", defaultPoolName));
				console.println(InstallCommandLineMessages.from("ERR_DB_POOL_INVALID"));
				defaultPoolName = null;
			}
			
			boolean valid = false;
			int tries = 0;
			// tries counts failures; after the sixth invalid entry it becomes 6, which exceeds the
			// limit of 5, and the exception is thrown.
			while (!valid && tries <= MAX_TRIES_DB_POOL_NAME) {
				dbPool = CONFIG_DB_POOL_PROMPT.prompt(console, defaultPoolName);
				if (installType == InstallType.INSTALL) {
					valid = dbPool.matches(regEx);
					if (!valid) {
						console.println(InstallCommandLineMessages.from("ERR_DB_POOL_INVALID"));
					}
				} else {
					poolPath = configPath.resolve("databases").resolve(dbPool);
					valid = Files.exists(poolPath);
					if (!valid) {
						console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_NOT_EXIST", dbPool, poolPath.toString()));
					}
				}
				if (!valid && ++tries > MAX_TRIES_DB_POOL_NAME) {
					throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
				}
			}
		} else if (installType != InstallType.INSTALL) {
			// check default pool exists
			poolPath = configPath.resolve("databases").resolve(DEFAULT_POOL_FOLDER);
			if (!Files.exists(poolPath)) {
				throw new IOException(InstallCommandLineMessages.format("ERR_DB_POOL_NAME_NOT_EXIST", DEFAULT_POOL_FOLDER, poolPath.toString()));					
			}
		}
		return Immutables.maps().builder()
				.add("db-pool", dbPool)
				.build();
	}
	
	/**
	 * The db-only option pre-selects the second option whatever value it holds.
	 */
	private Map<String, String> promptInstallationType() throws IOException {
		String defaultChoice = (getDefaultSettings().containsKey("db-only") ? CHOICE_DB_ONLY : null);
		String value = INSTALLATION_PROMPT.prompt(console, defaultChoice);
		boolean dbOnly = CHOICE_DB_ONLY.equals(value);
		String dbOnlyValue = dbOnly ? "true" : "false";
		return Immutables.maps().builder()
				.add("db-only", dbOnlyValue)
				.build();
	}

	/**
	 * Choosing the first option asks for a folder, defaulting to the log-folder option or to
	 * "logs" under the working directory made absolute. Any other choice returns an empty map, so
	 * no log.folder entry is recorded.
	 */
	private Map<String, String> promptLogFolder() throws IOException {
		String value = LOG_PROMPT.prompt(console);
		if (CHOICE_SPECIFY_LOG_FOLDER.equals(value)) {
			String defaultLogFolder = getDefaultSettings().get("log-folder");
			if (NullOrEmpty.nullOrEmpty(defaultLogFolder)) {
				defaultLogFolder = Paths.get(".", DEFAULT_LOG_FOLDER_NAME).normalize().toAbsolutePath().toString();
			}
			Map<String, String> logFolderMap = promptFolder(console, log,
					LOG_FOLDER_PROMPT, defaultLogFolder, "log.folder", true);
			return Immutables.maps().builder()
					.add(logFolderMap)
					.build();
		}
		return Maps.empty();
	}

	/**
	 * Loops until the entry parses and lies in range, with no retry limit. "0" and "65536" are
	 * rejected with a message, and "abc" is also logged as a warning.
	 */
	private String promptPortNumber(Prompt portPrompt, String defaultValue) throws IOException {
		String portValue = null;
		boolean valid = false;
		while (!valid) {
			portValue = portPrompt.prompt(console, defaultValue);
			try {
				int portNumber = Integer.parseInt(portValue);
				if (portNumber <= 0 || portNumber > MAX_PORT_NUMBER) {
					console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
				} else {
					valid = true;
				}
			} catch (NumberFormatException e) {
				log.warning(e.getLocalizedMessage());
				console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
			}
		}
		return portValue;
	}
	
	/**
	 * Sets the PL/SQL gateway mode for the pool. The pre-selected option follows the gateway-mode
	 * option, then the stored mode, then "disabled". The answer decides the gateway user,
	 * db.username and a gateway.info list of per-database gateway changes. An "installer" action
	 * is added only when the setup result did not already set one.
	 */
	private Map<String, String> promptPlSqlGateway(Configuration conf, Map<String, String> schemaParams, String configLoc, String dbPool) throws IOException {
		String gatewayModeOption = getDefaultSettings().get("gateway-mode");
		if (NullOrEmpty.nullOrEmpty(gatewayModeOption) && conf != null) {
			gatewayModeOption = conf.get("plsql.gateway.mode");
		}
		if (NullOrEmpty.nullOrEmpty(gatewayModeOption)) {
			gatewayModeOption = "disabled";
		}
	
		// The default option allows the user to hit enter to generate the defaults
		String defaultChoice = "proxied".equals(gatewayModeOption) ? CHOICE_ENABLE_REST_GATEWAY : 
				"direct".equals(gatewayModeOption) ? CHOICE_ENABLE_GATEWAY : CHOICE_ENABLE_REST;

		ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();
		String dbPoolName = NullOrEmpty.nullOrEmpty(dbPool) ? "default" : dbPool;
		// Built per call because the heading names the pool being configured.
		Prompt PROMPT_ENABLE_POOL = Prompt.builder()
				.headingInstruction(InstallCommandLineMessages.from("PROMPT_ENABLE_POOL_MODE", dbPoolName))
				.addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_REST"))
				.addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_REST_GATEWAY"))
				.addOption(InstallCommandLineMessages.from("PROMPT_ENABLE_GATEWAY"))
				.build();
		String choice = PROMPT_ENABLE_POOL.prompt(console, defaultChoice);
		
		String gatewayProxiedInfo = schemaParams.get("gateway.proxied.info");
		log.fine("promptPlSqlGateway, configLoc="+configLoc+" dbPool="+dbPoolName + " gatewayProxiedInfo="+gatewayProxiedInfo);

		// Maps each database to its current proxied gateway user, parsed from the setup result.
		Map<String, String> gatewayProxiedMap = getDbProxiedUserMap(gatewayProxiedInfo);
		
		String gatewayInfo = null;
		// Disabled mode: every existing proxied gateway user is listed for removal, and installer
		// becomes remove.gateway only if that list is non-empty.
		if (CHOICE_ENABLE_REST.equals(choice)) {
			gatewayInfo = removeConfiguredGatewayUser(gatewayProxiedMap);
			gatewayMap.add("plsql.gateway.mode", "disabled")
				.add("gateway.info", gatewayInfo);
			if (NullOrEmpty.nullOrEmpty(schemaParams.get("installer"))) {
				if (!NullOrEmpty.nullOrEmpty(gatewayInfo)) {
					gatewayMap.add("installer", "remove.gateway");
				} else {
					gatewayMap.add("installer", "none");
				}
			}
		} else {
			String gatewayApexInfo = schemaParams.get("gateway.apex.info");
			log.fine("gatewayApexInfo="+gatewayApexInfo);
			// Proxied mode: the runtime account stays ORDS_PUBLIC_USER and the chosen gateway user
			// is configured on each database that does not already use it.
			if (CHOICE_ENABLE_REST_GATEWAY.equals(choice)) {
				String defaultGatewayUser = getDefaultSettings().get("gateway-user");
				if (NullOrEmpty.nullOrEmpty(defaultGatewayUser)) {
					String migrateProxiedGatewayUser = checkMigratedProxyUser(configLoc, dbPoolName);
					// With no gateway-user option, the default is a user recorded by a previous
					// migration, then APEX_PUBLIC_USER if reported, then the first current proxied
					// user.
					defaultGatewayUser = getDefaultGatewayUser(gatewayApexInfo, gatewayProxiedMap, migrateProxiedGatewayUser);
				}
				String gatewayUser = GATEWAY_USER_PROMPT.prompt(console, defaultGatewayUser);
				
				// Any spelling of APEX_PUBLIC_USER is normalised to upper case before comparison
				// and storage, so "apex_public_user" is recorded as APEX_PUBLIC_USER.
				gatewayInfo = checkConfiguredGatewayUser(gatewayProxiedMap, gatewayApexInfo,
						"APEX_PUBLIC_USER".equalsIgnoreCase(gatewayUser) ? "APEX_PUBLIC_USER" : gatewayUser);
				
				if ("APEX_PUBLIC_USER".equalsIgnoreCase(gatewayUser)) {
					gatewayMap.add("gateway.user", "APEX_PUBLIC_USER");
				} else {
					gatewayMap.add("gateway.user", gatewayUser);
				}

				gatewayMap.add("db.username", "ORDS_PUBLIC_USER")
					.add("plsql.gateway.mode", "proxied")
					.add("runtime.user", "ORDS_PUBLIC_USER")
					.add("gateway.info", gatewayInfo);
				if (NullOrEmpty.nullOrEmpty(schemaParams.get("installer"))) {
					if (!NullOrEmpty.nullOrEmpty(gatewayInfo)) {
						gatewayMap.add("installer", "configure.gateway");
					} else {
						gatewayMap.add("installer", "none");
					}
				}
			} else if (CHOICE_ENABLE_GATEWAY.equals(choice)) {
				String defaultGatewayUser = getDefaultSettings().get("gateway-user");
				
				if (NullOrEmpty.nullOrEmpty(defaultGatewayUser)) {
					// Default to the database user already configured for the pool
					if (conf != null) {
						String dbUser = conf.get("db.username");
						// A stored pool user is not offered when it is ORDS_PUBLIC_USER or starts
						// with that name in any case, since that is the runtime account rather
						// than a gateway user.
						if (!NullOrEmpty.nullOrEmpty(dbUser) && (!"ORDS_PUBLIC_USER".equalsIgnoreCase(dbUser) && !dbUser.toUpperCase().startsWith("ORDS_PUBLIC_USER"))) {
							defaultGatewayUser = dbUser;
						}
					}

					if (NullOrEmpty.nullOrEmpty(defaultGatewayUser)) {
						String migrateProxiedGatewayUser = checkMigratedProxyUser(configLoc, dbPoolName);
						defaultGatewayUser = getDefaultGatewayUser(gatewayApexInfo, gatewayProxiedMap, migrateProxiedGatewayUser);
					}					
				}
				String gatewayUser = GATEWAY_USER_PROMPT.prompt(console, defaultGatewayUser);
				Prompt gatewayPassword = Prompt.builder()
						.instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", gatewayUser), Prompt.Type.PASSWORD)
						.build();
				String gatewayPwd = gatewayPassword.prompt(console);
				gatewayPwd = '@' + Passwords.goingOut(gatewayPwd);
				gatewayMap.add("gateway.password", gatewayPwd);

				gatewayInfo = removeConfiguredGatewayUser(gatewayProxiedMap);

				gatewayMap.add("gateway.user", gatewayUser)
					.add("db.username", gatewayUser)
					.add("plsql.gateway.mode", "direct")
					.add("gateway.info", gatewayInfo);
				if (NullOrEmpty.nullOrEmpty(schemaParams.get("installer"))) {
					if (!NullOrEmpty.nullOrEmpty(gatewayInfo)) {
						gatewayMap.add("installer", "remove.gateway");
					} else {
						gatewayMap.add("installer", "none");
					}
				}
			}			
		}
		return gatewayMap.build();
	}

	/**
	 * Looks up the proxy user recorded for one pool in the XML properties file that migration
	 * writes beside the config folder; null when there is no config folder, no file or no entry
	 * for the pool.
	 */
	private String checkMigratedProxyUser(String configLoc, String dbPool) throws IOException {
		if (configLoc == null)
			return null;
		File configureFile = InstallMigrate.getMigrateConfigureFile(Paths.get(configLoc));
		if (configureFile.exists()) {
			Properties gatewayProps = new SortedProperties();
			try (InputStream in = Files.inputStream(configureFile)) {
				gatewayProps.loadFromXML(in);
			}  
			if (gatewayProps.containsKey(dbPool)) {
				return gatewayProps.getProperty(dbPool);
			}
		}
		return null;
	}
	
	/**
	 * Builds the "configure.gateway" entries joined by "|". For APEX_PUBLIC_USER, a database is
	 * included only when the APEX info reports that user there and it is not already the proxied
	 * user. For any other user, each database whose proxied user differs, compared ignoring case,
	 * is included.
	 */
	static String checkConfiguredGatewayUser(Map<String, String> gatewayProxiedMap, String gatewayApexInfo, String gatewayUser) {
		StringBuilder sb = new StringBuilder(50);
		if ("APEX_PUBLIC_USER".equals(gatewayUser)) {
			Map<String, String> apexPubUserMap = getDbApexPublicUserMap(gatewayApexInfo);
			// Only databases present in the proxied map are considered; entries that appear only
			// in the APEX info are skipped.
			for (String db : gatewayProxiedMap.keySet()) {
				String proxiedUser = gatewayProxiedMap.get(db);

				if (!"APEX_PUBLIC_USER".equals(proxiedUser) && "APEX_PUBLIC_USER".equals(apexPubUserMap.get(db))) {
					String gatewayDetails = formatConfigureTypeGatewayUser("configure.gateway", db, "APEX_PUBLIC_USER");
					if (sb.length() > 0) {
						sb.append("|");
					}
					sb.append(gatewayDetails);
				}
			}
		} else {
			for (String db : gatewayProxiedMap.keySet()) {
				String proxiedUser = gatewayProxiedMap.get(db);
				if (!gatewayUser.equalsIgnoreCase(proxiedUser)) {
					String gatewayDetails = formatConfigureTypeGatewayUser("configure.gateway", db, gatewayUser);
					if (sb.length() > 0) {
						sb.append("|");
					}
					sb.append(gatewayDetails);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Produces one caret-separated entry, e.g. ("configure.gateway", "PDB1", "APEX_PUBLIC_USER")
	 * gives "PDB1^configure.gateway^APEX_PUBLIC_USER^proxied".
	 */
	private static String formatConfigureTypeGatewayUser(String configureType, String db, String gatewayUser) {
		return db + "^" + configureType + "^" + gatewayUser + "^"
				+ "proxied";
	}
	
	/**
	 * Builds "remove.gateway" entries for each database whose proxied user is not the literal
	 * "null" (compared ignoring case); an empty map yields an empty string.
	 */
	static String removeConfiguredGatewayUser(Map<String, String> gatewayProxiedMap) {
		StringBuilder sb = new StringBuilder(50);

		for (String db : gatewayProxiedMap.keySet()) {
			String proxiedUser = gatewayProxiedMap.get(db);
			if (!NULL_STR.equalsIgnoreCase(proxiedUser)) {
				String gatewayDetails = formatConfigureTypeGatewayUser("remove.gateway", db, proxiedUser);
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(gatewayDetails);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Gives the migrated user first, then APEX_PUBLIC_USER when the APEX info text contains it,
	 * then the first proxied user not exactly equal to "null" in map iteration order, else null.
	 */
	private String getDefaultGatewayUser(String gatewayApexInfo, Map<String, String> gatewayProxiedMap, String migrateProxiedUser) {
		if (!NullOrEmpty.nullOrEmpty(migrateProxiedUser)) {
			// Migrated proxy user from a previous installation configuration
			return migrateProxiedUser;
		}
		if (!NullOrEmpty.nullOrEmpty(gatewayApexInfo) && gatewayApexInfo
				.contains("APEX_PUBLIC_USER")) {
			return "APEX_PUBLIC_USER";
		} else {
			String gatewayUser = null;
			for (String db : gatewayProxiedMap.keySet()) {
				String plsGatewayUser = gatewayProxiedMap.get(db);
				if (!NULL_STR.equals(plsGatewayUser)) {
					gatewayUser = plsGatewayUser;
					break;
				}
			}
			return gatewayUser;
		}
	}

	private static Map<String, String> getDbApexPublicUserMap(String gatewayApexInfo) {
		return getDbGatewayUserMap(gatewayApexInfo);
	}
	
	static Map<String, String> getDbProxiedUserMap(String gatewayProxiedInfo) {
		return getDbGatewayUserMap(gatewayProxiedInfo);
	}
	
	/**
	 * Parses "db^user^...|db^user^..." into database-to-user pairs, keeping the first two fields
	 * of each entry, e.g. "A^X^p|B^null^p" gives {A=X, B=null}. Null or empty input gives an empty
	 * map.
	 */
	private static Map<String, String> getDbGatewayUserMap(String dbGatewayUsrInfo) {
		ImmutableMap.Builder<String, String> dbGatewayUsrMap = Immutables.maps().builder();
		if (!NullOrEmpty.nullOrEmpty(dbGatewayUsrInfo)) {
			String conSeparator = "\\^";
			String conDelimiter = "\\|";
			String[] containerLst = dbGatewayUsrInfo.split(conDelimiter);
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				String db = info[0];
				String gatewayUser = info[1];
				dbGatewayUsrMap.add(db, gatewayUser);
			}
			return dbGatewayUsrMap.build();
		}
		return Maps.empty();
	}
	
	/**
	 * Install always uses ORDS_PUBLIC_USER as the proxy account; only its password is asked for.
	 */
	private Map<String, String> promptProxyUser() throws IOException {
		String proxyUserPwd = PROXY_USER_PROMPT.prompt(console);
		proxyUserPwd = '@' + Passwords.goingOut(proxyUserPwd);
		ImmutableMap.Builder<String, String> proxyUserMap = Immutables.maps().builder()
				.add("db.username", "ORDS_PUBLIC_USER")
				.add("user.name.public", "ORDS_PUBLIC_USER")
				.add("user.public.password", proxyUserPwd);
		proxyUserPwd = null;
		return proxyUserMap.build();
	}

	/**
	 * Same routing as promptAdminDbConnInfo, but it starts from the proxy user's entries instead
	 * of the admin user's.
	 */
	private Map<String, String> promptProxyUserDbConnInfo(Configuration conf) throws Exception {
		Map<String, String> proxyUserMap = promptProxyUser();
		Map<String, String> dbConnTypeMap = promptDbConnType(conf); 
		ImmutableMap<String, String> proxyUserConnType = Immutables.maps().builder().add(proxyUserMap).add(dbConnTypeMap).build();
		String dbConnType = dbConnTypeMap.get("db.connectionType");
		if ("basic".equals(dbConnType)) {
			return promptBasicConn(proxyUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			return promptTnsConn(proxyUserConnType, conf);
		} else if ("customurl".equals(dbConnType)) {
			return promptCustomUrlConn(proxyUserConnType, conf);
		} else {
			throw new IOException("ERROR: The database connection type is unknown, db.connectionType=" + dbConnType);
		}
	}

	/**
	 * Alias and directory are both asked before verifyTnsFolder and verifyAliasName check them
	 * against each other, and they are recorded only after those checks return.
	 */
	private Map<String, String> promptTnsConn(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		String defaultTnsAlias = getConnectionDefaultValue(conf, "db-tns-alias", "db.tnsAliasName");
		String defaultTnsDir = getConnectionDefaultValue(conf, "db-tns-dir", "db.tnsDirectory");
		String tnsAlias = DB_TNS_ALIAS_PROMPT.prompt(console, defaultTnsAlias);
		String tnsDir = DB_TNS_DIR_PROMPT.prompt(console, defaultTnsDir);
		verifyTnsFolder(tnsDir);
		verifyAliasName(tnsDir, tnsAlias);
		connInfoMap.add("db.tnsAliasName", tnsAlias)
				.add("db.tnsDirectory", tnsDir);
		return connInfoMap.build();
	}

	/**
	 * The console is required up front because every prompt reads from it; log may be passed as
	 * given.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	// Installation prompts
	private static final Prompt ADMIN_USER_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
			.instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
			.build();
	
	private static final Prompt CONFIG_DB_POOL_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_NAME"))
			.build();
	
	private static final Prompt CONFIG_DB_POOL_TYPE_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_DEFAULT_DB_POOL"))
			.addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_POOL"))
			.build();

	private static final Prompt CONFIG_LOCATION_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_CONFIG_LOCATION"))
			.build();

	/**
	 * Each option carries a db.connectionType setting that getOptionSettings returns for the
	 * chosen position.
	 */
	private static final Prompt DB_CONN_TYPE_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_CONNECTION_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_BASIC"),
					new String[] {"db.connectionType", "basic"})
			.addOption(InstallCommandLineMessages.from("OPTION_TNS"),
					new String[] {"db.connectionType", "tns"})
			.addOption(InstallCommandLineMessages.from("OPTION_CUSTOM"),
					new String[] {"db.connectionType", "customurl"})
			.build();

	private static final Prompt DB_CUSTOMURL_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_CUSTOM_URL"))
			.build();

	/**
	 * Fixed fallbacks such as this host, and the port, service name and SID below, belong to the
	 * prompts themselves; values computed from options or configuration are passed per call.
	 */
	private static final Prompt DB_HOST_NAME_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_DB_HOSTNAME"))
			.defaultValue("localhost")
			.build();

	private static final Prompt DB_PORT_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_DB_PORT"))
			.defaultValue("1521")
			.build();

	private static final Prompt DB_SERVICE_NAME_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME"))
			.defaultValue("orcl")
			.build();

	private static final Prompt DB_SERVICENAME_OR_SID_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME_SID"))
			.addOption(InstallCommandLineMessages.from("OPTION_SERVICENAME"))
			.addOption(InstallCommandLineMessages.from("OPTION_SID"))
			.build();
	
	private static final Prompt DB_SID_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_DB_SID"))
			.defaultValue("xe")
			.build();

	private static final Prompt DB_TNS_ALIAS_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS"))
			.build();

	private static final Prompt DB_TNS_DIR_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_TNS_DIR"))
			.build();
	
	private static final Prompt GATEWAY_USER_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_GATEWAY_USER"))
			.build();
	
	private static final Prompt INSTALL_CONN_TYPE_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_INSTALL_CONN_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"))
			.addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"))
			.build();
	
	/**
	 * First option is the full configure-and-install path; the second sets db-only.
	 */
	private static final Prompt INSTALLATION_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_INSTALLATION_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_CONFIG_INSTALL_UPGRADE"))
			.addOption(InstallCommandLineMessages.from("OPTION_INSTALL_UPGRADE_ONLY"))
			.build();

	private static final Prompt LOG_FOLDER_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_LOG_FOLDER"))
			.build();

	/**
	 * Option order matches CHOICE_SPECIFY_LOG_FOLDER: the first asks for a folder, the second
	 * keeps output on the console.
	 */
	private static final Prompt LOG_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_OUTPUT_MESSAGES_HANDLING"))
			.addOption(InstallCommandLineMessages.from("OPTION_LOG_FOLDER"))
			.addOption(InstallCommandLineMessages.from("OPTION_STDOUT"))
			.build();
	
	private static final Prompt PROXY_USER_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("INFO_PROXY_USER"))
			.instruction(InstallCommandLineMessages.from("PROMPT_PROXY_USER_PASSWORD"), Prompt.Type.PASSWORD)
			.build();
	
	private static final Prompt REPAIR_CONN_TYPE_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_REPAIR_CONN_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"))
			.addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"))
			.build();
	
	private static final Prompt UNINSTALL_CONN_TYPE_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_UNINSTALL_CONN_TYPE"))
			.addOption(InstallCommandLineMessages.from("OPTION_DB_POOL_CONFIG"))
			.addOption(InstallCommandLineMessages.from("OPTION_SPECIFY_DB_CONN"))
			.build();

	/**
	 * Collects optional defaults, settings and the install type; unset maps become empty at build
	 * time.
	 */
	public static class Builder {
		private final CommandConsole console;
		private final Log log;
		private Map<String, String> defaultSettings;
		private InstallType installType;
		private Map<String, ConfigurationSetting> settings;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/**
		 * Null maps become empty so lookups on defaultSettings and settings need no null checks;
		 * installType is passed on as set.
		 */
		public InstallPrompts build() {
			if (defaultSettings == null) {
				defaultSettings = Maps.empty();
			}
			if (settings == null) {
				settings = Maps.empty();
			}
			return new InstallPrompts(console, log, defaultSettings, installType, settings);
		}
		
		public Builder defaultValues(Map<String, String> defaultSettings) {
			this.defaultSettings = defaultSettings;
			return this;
		}

		public Builder settings(Map<String, ConfigurationSetting> settings) {
			this.settings = settings;
			return this;
		}

		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}
	}

}
