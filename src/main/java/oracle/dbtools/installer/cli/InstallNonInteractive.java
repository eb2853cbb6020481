/*
 * Collects and validates the settings for a non-interactive install, repair or uninstall run and
 * returns them as one flat string map. installerNonInteractive picks installCmdOptions,
 * repairCmdOptions or uninstallCmdOptions by install type. Each of these resolves the
 * configuration folder and pool name, loads that pool's saved Configuration only when the folder
 * already exists, and then gathers user and connection details, where a command-line option always
 * takes precedence over a saved setting. The assembled connection map goes to SchemaSetup,
 * RepairSetup or UninstallSetup for the final schema parameters, and a log folder is added unless
 * that result says to skip. Instances come only from builder, which requires a console.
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

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.SchemaSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds only the fields set at construction; every method reads the options map and never writes
 * to it, so asking an instance for options twice repeats the same lookups and checks.
 */
public class InstallNonInteractive extends BaseCLI {

	private final CommandConsole console;
	/**
	 * Keys come in two styles, and both are looked up: hyphenated ones such as db-hostname and
	 * db-pool, and dotted ones such as sys.password, user.public.password and gateway.password.
	 */
	private final Map<String, String> cmdOptions;
	/**
	 * Selects the flow in installerNonInteractive and getSchemaParameters; the Builder sets no
	 * default, and a switch over a null enum throws NullPointerException.
	 */
	private final InstallType installType;
   
	private final Log log;

    /**
     * Reserved pool name: dbPoolOption rejects it when it is typed explicitly but uses it when no
     * pool is given, and getConfiguration maps it to the default pool folder rather than to a
     * subfolder of the pools folder.
     */
    private static final String DEFAULT_POOL_FOLDER = "default";
    
	/**
	 * Separates the missing-argument messages that basicConnSchemaInfo and tnsConnSchemaInfo
	 * collect before they throw.
	 */
	private static final String NEW_LINE = "\n";

	/**
	 * Reached only through Builder.build, which replaces a null options map with an empty one
	 * first.
	 */
	private InstallNonInteractive(CommandConsole console, Log log, Map<String, String> settings, InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = settings;
		this.installType = installType;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof InstallNonInteractive))
			return false;
		InstallNonInteractive other = (InstallNonInteractive) obj;
		// Console and log are left out, so two instances with equal options and install type are
		// equal even if they write to different places; hashCode uses the same two fields.
		return Objects.equals(cmdOptions, other.cmdOptions) && installType == other.installType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(cmdOptions, installType);
	}

	@Override
	public String toString() {
		return "InstallNonInteractive [defaultSettings=" + cmdOptions + ", " + "installType=" + installType + "]";
	}

	/**
	 * produce the command options
	 * 
	 * @return Map with input options
	 * 
	 * @throws Exception
	 */
	public Map<String, String> installerNonInteractive() throws Exception {
		// INSTALL_STATUS, or any other type without its own branch, returns an empty map and
		// prints no title.
		Map<String, String> commandOptions;
		try {
			switch (installType) {
			case INSTALL:
				commandOptions = installCmdOptions();
				break;
			case INSTALL_REPAIR:
				commandOptions = repairCmdOptions();
				break;
			case UNINSTALL:
				commandOptions = uninstallCmdOptions();
				break;
			default:
				commandOptions = Maps.empty();
				break;
			}
		} catch (Exception ex) {
			throw ex;
		}
		return commandOptions;
	}

	 /**
     * get the command options for installing ORDS
     * 
     * @return option values
     * @throws Exception 
     */
	public Map<String, String> installCmdOptions() throws Exception {
        // The title is logged before any validation, so it appears even when a later check throws.
        displayInstallTitle();
        ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();
        
        // db-only is copied only when its value is exactly "true"; any other value, including
        // "TRUE", is dropped from the result.
        boolean dbOnly = "true".equals(getCommandOptions().get("db-only"));
        if (dbOnly) {
            installMap.add("db-only", getCommandOptions().get("db-only"));
        }

        Configuration conf = null;
        // Passing true lets the configuration folder be missing for a fresh install; when the
        // folder already exists, the saved pool settings are loaded so that they can fill in
        // options left off the command line.
        Map<String, String> configLocMap = configLocationOption(true);
        Map<String, String> dbPoolMap = dbPoolOption();
        // conf stays null unless the folder is reported as existing, and in that case every
        // connection value and the proxy password must come from the command line.
        if (configLocMap.containsKey("folder.status") && ("folder.exists").equals(configLocMap.get("folder.status"))) {
        	conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
        }
        
        installMap.add(configLocMap)
                  .add(dbPoolMap);
        displayConfigLocation(configLocMap);

        // Get the proxy user and database connection information
        Map<String, String> proxyUserConnInfoMap = proxyUserDbConnInfo(conf, configLocMap.get("config"), dbPoolMap.get("db-pool"));
        installMap.add(proxyUserConnInfoMap);
        // A schema setup result carrying installer=skip ends the flow early, so no log folder is
        // added.
        if (("skip").equals(proxyUserConnInfoMap.get("installer"))) {
        	return installMap.build();
        }
        
        Map<String, String> logFolderMap = logFolderOption();
        installMap.add(logFolderMap);

		return installMap.build();
	}

	/**
	 * get the command options for repairing ORDS
	 * @return option values
	 * @throws Exception
	 */
	public Map<String, String> repairCmdOptions() throws Exception {
		// Repair and uninstall pass false, so the configuration folder has to exist already.
		displayRepairTitle();
		ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();
		
		Configuration conf = null;
        Map<String, String> configLocMap = configLocationOption(false);
        Map<String, String> dbPoolMap = dbPoolOption();
        if (configLocMap.containsKey("folder.status") && ("folder.exists").equals(configLocMap.get("folder.status"))) {
        	conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
        }
        
		repairMap.add(configLocMap)
		         .add(dbPoolMap);
		displayConfigLocation(configLocMap);
		
		// Get the administrator user and database connection information
		Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
		repairMap.add(adminConnInfoMap);
		if (("skip").equals(adminConnInfoMap.get("installer"))) {
			return repairMap.build();
		}

		Map<String, String> logFolderMap = logFolderOption();
		repairMap.add(logFolderMap);

		return repairMap.build();
	}

	/**
	 * get the command options for uninstalling ORDS
	 * @return option values
	 * @throws Exception
	 */
	public Map<String, String> uninstallCmdOptions() throws Exception {
		displayUninstallTitle();
		ImmutableMap.Builder<String, String> uninstallMap = Immutables.maps().builder();
		
		Configuration conf = null;
        // Same sequence as repair; only the title, the setup class chosen in getSchemaParameters
        // and the error message key differ.
        Map<String, String> configLocMap = configLocationOption(false);
        Map<String, String> dbPoolMap = dbPoolOption();
        if (configLocMap.containsKey("folder.status") && ("folder.exists").equals(configLocMap.get("folder.status"))) {
        	conf = getConfiguration(configLocMap.get("config"), dbPoolMap.get("db-pool"));
        }
        
        uninstallMap.add(configLocMap)
                    .add(dbPoolMap);
		displayConfigLocation(configLocMap);
		
		// Get the administrator user and database connection information
		Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
		uninstallMap.add(adminConnInfoMap);
		if (("skip").equals(adminConnInfoMap.get("installer"))) {
			return uninstallMap.build();
		}

		Map<String, String> logFolderMap = logFolderOption();
		uninstallMap.add(logFolderMap);

		return uninstallMap.build();
	}

	/**
	 * Display the install title information
	 * @throws IOException
	 */
	private void displayInstallTitle() throws IOException {
		// Titles go to the log rather than to the console.
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_INSTALL_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("INSTALL_SUBTITLE"));
	}

	/**
	 * Display the repair title information
	 * @throws IOException
	 */
	private void displayRepairTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_REPAIR_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("REPAIR_SUBTITLE"));
	}

	/**
	 * Display the uninstall title information
	 * @throws IOException
	 */
	private void displayUninstallTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_UNINSTALL_TITLE", getProductNameVersion()));
		log.info(InstallCommandLineMessages.getString("UNINSTALL_SUBTITLE"));
	}

	/**
	 * @param configLoc configuration folder
	 * @param dbPool database connection pool
	 * @return configuration from local configuration files
	 * @throws IOException
	 */
	private Configuration getConfiguration(String configLoc, String dbPool) throws IOException {
		Configuration conf = null;
		// Returns null when either argument is empty; callers then treat every setting as absent,
		// so values fall back to command options only.
		if (!NullOrEmpty.nullOrEmpty(configLoc) && !NullOrEmpty.nullOrEmpty(dbPool)) {
			// Get the configuration folder for the locator
			Path configPath = Paths.get(configLoc);
	        Wallets wallets = new Wallets(configPath, null);
	        LocalConfiguration globalSettings = new LocalConfiguration(log, configPath);
			LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);
			
			// Pool "default" uses the default pool folder; any other name, such as "sales-eu",
			// resolves to a sales-eu subfolder of the pools folder.
			Path poolFolder = (dbPool != null) && !DEFAULT_POOL_FOLDER.equals(dbPool) ? deps.poolsFolder().resolve(dbPool)
	                : deps.defaultPoolFolder();
			LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
			// The locator reads that pool's settings together with the global settings and wallets
			// under the same configuration path.
			conf = locator.conf();
		}
		return conf;
	}

	/**
	 * @param conf connection pool configuration
	 * @param optionKey possible command line option key
	 * @param settingKey setting key in configuration to check
	 * @return connection information value on ORDS command line options or in the configuration
	 */
	private String getConnectionValue(Configuration conf, String optionKey, String settingKey) {
		// Kept as the entry point used by the connection builders; the lookup order is entirely in
		// getOptionOrConfValue.
		return getOptionOrConfValue(conf, optionKey, settingKey);
	}

	/**
	 * @param conf configuration to check if option value not found
	 * @param optionKey check in command options
	 * @param settingKey check in configuration
	 * @return option or configuration value
	 */
	private String getOptionOrConfValue(Configuration conf, String optionKey, String settingKey) {
		String value = null;
		// Presence of the key decides, not its value: db-port given with an empty value hides
		// db.port in conf, and basicConnSchemaInfo then reports db-port as missing.
		if (getCommandOptions().containsKey(optionKey)) {
			value = getCommandOptions().get(optionKey);
		} else if (conf != null) {
			// Reached when the option is absent and a configuration was loaded; returns null when
			// neither has a value.
			value = conf.get(settingKey);
		}
		return value;
	}

	/**
	 * Look for by user command line and settings to determine connection type
	 * @param conf connection pool configuration
	 * @return database connection type
	 */
	private String getConnectionType(Configuration conf) {
		String connType = null;
		Set<String> option = getCommandOptions().keySet();
		// Option checks run in a fixed order, basic then tns then customurl, so an invocation
		// carrying both db-tns-alias and db-hostname is treated as basic.
		if (option.contains("db-hostname") || option.contains("db-port") || option.contains("db-servicename") || option.contains("db-sid")) {
			// Basic connection type
			connType = "basic";
		} else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {
			// Tns connection type
			connType = "tns";
		} else if (option.contains("db-custom-url")) {
			// Connection with custom url
			connType = "customurl";
		}
		
		// The saved configuration is consulted only when no connection option was given at all, so
		// any one command-line connection key overrides the saved connection type.
		if (connType == null && conf != null) {
			// An explicit saved connection type is used as is, even a value other than the three
			// known ones; adminDbConnInfo and proxyUserDbConnInfo then reject it.
			connType = conf.get("db.connectionType");
			// With no saved type, the type is inferred from whichever saved settings are
			// non-empty, in the same basic, tns, customurl order; if none are set the result stays
			// null.
			if (NullOrEmpty.nullOrEmpty(connType)) {
				// Check settings for any information to determine connection type
				if (!NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) || !NullOrEmpty.nullOrEmpty(conf.get("db.port")) || !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) || !NullOrEmpty.nullOrEmpty(conf.get("db.sid"))) {
					// Basic connection type
					connType = "basic";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) || !NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory"))) {
					// Tns connection type
					connType = "tns";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.customURL"))) {
					// Custom url connection type
					connType = "customurl";
				}
			}
		}
		return connType;
	}

	/**
	 * @return command line options entered by user
	 */
	private Map<String, String> getCommandOptions() {
		return cmdOptions;
	}

	/**
	 * @param dbConnMap database connection information needed for administration tasks (install, repair, uninstall)
	 * @return schema parameters based on type of install process
	 * @throws Exception
	 */
	private Map<String, String> getSchemaParameters(Map<String, String> dbConnMap) throws Exception {
		// Adds product details, a fixed schema name, the <<GENERATE>> marker for the schema
		// password (encoded and prefixed with '@' like the proxy password) and the noninteractive
		// install mode to the connection details before any setup class sees them.
		ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder()
				.add(dbConnMap)
                .add("product.name", Version.INSTANCE.getProductName())
                .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", "ORDS_METADATA")
                .add("ords.schema.password", '@'+Passwords.goingOut("<<GENERATE>>"))
                .add("exclude.user.public", "false".toUpperCase())
                .add("install.mode", "install.noninteractive");

		Map<String, String> schemaParams;

		// Each setup class is built with the same console and returns the final parameter map for
		// its task; INSTALL_STATUS and unknown types yield an empty map.
		switch (installType) {
		case INSTALL:
			SchemaSetup schemaSetup = SchemaSetup.builder(console).build();
			schemaParams = schemaSetup.schemaParams(connMap.build());
			break;
		case INSTALL_REPAIR:
			RepairSetup repair = RepairSetup.builder(console).build();
			schemaParams = repair.repairParameters(connMap.build());
			break;
		case UNINSTALL:
			UninstallSetup uninstallSetup = UninstallSetup.builder(console).build();
			schemaParams = uninstallSetup.uninstallParameters(connMap.build());
			break;
		case INSTALL_STATUS:
			schemaParams = Maps.empty();
			break;
		default:
			schemaParams = Maps.empty();
			break;
		}
		return schemaParams;
	}

    /**
     * Get the database connection information for the administrator tasks on the ORDS metadata schema
     * 
     * @param conf connection pool configuration
     * @return database connection information for the connection type
     * @throws Exception
     */
    private Map<String, String> adminDbConnInfo(Configuration conf) throws Exception {
        
		// Check if the sys user and password are available
		Map<String, String> adminUserMap = adminUserOption();

        // Database connection type
		Map<String, String> dbConnTypeMap = dbConnTypeOption(conf);
 
        // Get the PDB sys password if available
		Map<String, String> pdbMap = pdbOptions(getCommandOptions());

		// adminUserOption runs first, so missing administrator credentials are reported before a
		// missing connection type.
		ImmutableMap<String, String> adminUserConnType = Immutables.maps()
                	.builder()
                	.add(adminUserMap)
                	.add(dbConnTypeMap)
                	.add(pdbMap)
                	.build();

        // A saved db.connectionType other than basic, tns or customurl reaches the final branch;
        // for example, xyz raises ERR_CONN_TYPE_UNKNOWN naming xyz.
        String dbConnType = dbConnTypeMap.get("db.connectionType");
        Map<String, String> connInfo;
		if ("basic".equals(dbConnType)) {
			connInfo = basicConnSchemaInfo(adminUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			connInfo = tnsConnSchemaInfo(adminUserConnType, conf);
		} else if ("customurl".equals(dbConnType)) {
			connInfo = customUrlConnSchemaInfo(adminUserConnType, conf);
		} else {
            throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
		}

		if (connInfo != null) {

            // Wrapped again so getSchemaParameters receives one immutable map holding users,
            // connection type and connection details.
            ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder().add(connInfo);
			// Get schema parameters for the ORDS metadata schema
			return getSchemaParameters(connMap.build());
		} else {
            log.info("The connection information is null.");
            return Maps.empty();
		}
	}

	/**
	 * Get the administrator user from command options
	 * @return ORDS administrator sys user and password
	 * @throws IOException
	 */
	private Map<String, String> adminUserOption() throws IOException {

        // Only the presence of both keys is checked, so empty values pass here.
        if (getCommandOptions().containsKey("sys.user")
            && getCommandOptions().containsKey("sys.password")) {
			return Immutables.maps().builder()
		            .add("sys.user", getCommandOptions().get("sys.user"))
		            .add("sys.password", getCommandOptions().get("sys.password"))
					.build();
		} else {
			// Any type other than INSTALL_REPAIR gets the uninstall message, because the install
			// flow reaches administrator credentials through proxyUserDbConnInfo instead.
			String msgKey = installType == InstallType.INSTALL_REPAIR ? "ERR_ADMIN_PWD_REPAIR" : "ERR_ADMIN_PWD_UNINSTALL";
			throw new InstallerException(InstallCommandLineMessages.getString(msgKey));
		}
	}

	/**
	 * Get the database connection information for the basic connection type style
	 * for installing the schema
	 * @param userConnTypeMap user and connection type information
	 * @param conf connection pool configuration
	 * @return schema parameters for basic connection type style
	 * @throws Exception
	 */
	private Map<String, String> basicConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		
        // Missing host, port and service collect into one message so the user sees every gap in a
        // single failure.
        StringBuilder sb = new StringBuilder();

        // Host and port are resolved independently, so the host can come from an option while the
        // port comes from the saved configuration.
        String host = getConnectionValue(conf, "db-hostname", "db.hostname");
        String port = getConnectionValue(conf, "db-port", "db.port");
        
        // Note the service name or sid will be in different places depending on being created or repaired in the conf or command options
        String sid = null;
        // Precedence is db-servicename option, then db-sid option, then saved db.servicename, then
        // saved db.sid; for example, an option db-sid=sid1 means a saved db.servicename is never
        // read.
        String serviceName = getCommandOptions().get("db-servicename");
        if (serviceName == null) {
        	sid = getCommandOptions().get("db-sid");
        	// The saved configuration is read only when neither option key is present; without a
        	// configuration both values stay null and the check below fails.
        	if (sid == null && conf != null) {
                serviceName = conf.get("db.servicename");
                if (serviceName == null) {
                	sid = conf.get("db.sid");
                }
        	}
        }

		if (NullOrEmpty.nullOrEmpty(host)) {
            sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-hostname")).append(NEW_LINE);
        }
        if (NullOrEmpty.nullOrEmpty(port)) {
            sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-port"))
            .append(NEW_LINE);
        }
        // Either a service name or a SID is enough; the error names both so the user can choose.
        if (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid)) {
            sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT2", "db-servicename", "db-sid"))
            .append(NEW_LINE);
        }
        if (sb.length() > 0) {
            sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
            throw new InstallerException(sb.toString());
        }

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        connInfoMap.add("db.hostname", host);
        connInfoMap.add("db.port", port);
		// Exactly one of db.servicename or db.sid goes into the map, with the service name taking
		// precedence.
		if (!NullOrEmpty.nullOrEmpty(serviceName)) {
			connInfoMap.add("db.servicename", serviceName);
		} else {
			connInfoMap.add("db.sid", sid);
		}

		return connInfoMap.build();
	}

	/**
	 * Get the configuration folder
	 * @param create true - if the configuration folder does not need to exist
	 * @return map with select command information on the configuration folder
	 * @throws IOException
	 */
    private Map<String, String> configLocationOption(boolean create) throws IOException {
        // The create flag is passed straight to getFolder, which decides whether a missing folder
        // is acceptable; the result is copied into an immutable map.
        String configLoc = getCommandOptions().get("config");
        Map<String, String> configMap = getFolder(log, configLoc, "config", create);
        return Immutables.maps().builder()
        		.add(configMap)
        		.build();
    }

	/**
	 * (Connection URL) Get the database connection information for the custom url connection type style
	 * for installing the schema
	 * @param userConnTypeMap user and connection type information
	 * @param conf connection pool configuration
	 * @return schema parameters for custom url connection type style
	 * @throws Exception
	 */
	private Map<String, String> customUrlConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        // Takes the URL as found; this method makes no missing-value check, unlike the basic and
        // tns builders.
        String customUrl = getConnectionValue(conf, "db-custom-url", "db.customURL");

        connInfoMap.add("db.customURL", customUrl);
		return connInfoMap.build();
	}

	/**
     * Get the database connection type
     * 
     * @param conf database pool configuration
     * @return database connection type selected by user
     * @throws IOException
     */
    private Map<String, String> dbConnTypeOption(Configuration conf) throws IOException {

    	// A null or empty type, meaning neither options nor saved settings identify one, fails
    	// with ERR_MISSING_CONN_INFO.
    	String dbConnType = getConnectionType(conf);
        
        if (NullOrEmpty.nullOrEmpty(dbConnType)) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
        }
        return Immutables.maps().builder().add("db.connectionType", dbConnType).build();
    }

	/**
	 * @return database connection pool name
	 * @throws IOException
	 */
    private Map<String, String> dbPoolOption() throws IOException {
        String poolName = getCommandOptions().get("db-pool");
        // The explicit name default is refused; leaving db-pool out selects the same default pool.
        if (DEFAULT_POOL_FOLDER.equals(poolName)) {
            throw new IllegalArgumentException(InstallCommandLineMessages.getString("ERR_DB_POOL_DEFAULT_NAME"));
        }
        String dbPool = NullOrEmpty.nullOrEmpty(poolName) ? DEFAULT_POOL_FOLDER : poolName;
        if (!DEFAULT_POOL_FOLDER.equals(dbPool)) {
        	// Names must be lowercase letters and digits in groups joined by single hyphens:
        	// sales-eu passes, while Sales, a--b, -a and a_b throw IllegalArgumentException.
        	String regEx = "^[a-z0-9]+(-[a-z0-9]+)*$";
        	boolean valid = dbPool.matches(regEx);
        	if (!valid) {
                throw new IllegalArgumentException(InstallCommandLineMessages.getString("ERR_DB_POOL_INVALID"));
        	}
        }
        return Immutables.maps().builder().add("db-pool", dbPool).build();
    }

	/**
	 * Get the log folder location from the command options
	 * @return log folder information
	 * @throws IOException
	 */
	private Map<String, String> logFolderOption() throws IOException {
        String logFolder = getCommandOptions().get("log-folder");
        // With no log-folder option the map gets no log.folder key at all.
        if (NullOrEmpty.nullOrEmpty(logFolder)) {
			return Maps.empty();
		}
        // Passing true lets the log folder be missing when getFolder is called.
        Map<String, String> logFolderMap = getFolder(log, logFolder, "log.folder", true);
        return Immutables.maps().builder()
        		.add(logFolderMap)
        		.build();
    }

	/**
	 * Get the proxy user password from the command options or the configuration
	 * @param conf connection pool configuration
	 * @return proxy user information
	 * @throws IOException
	 */
	private Map<String, String> proxyUserOption(Configuration conf) throws IOException {
		ImmutableMap.Builder<String, String> proxyUserMap = Immutables.maps().builder();
			
		String pwd = null;
		// A password option always wins; otherwise the saved pool password is used, but only when
		// that pool's saved db.username is exactly ORDS_PUBLIC_USER.
		if (getCommandOptions().containsKey("user.public.password") ) {
			pwd = getCommandOptions().get("user.public.password");
		} else {
			if (conf != null) {
				String username = conf.get("db.username");
				if (!"ORDS_PUBLIC_USER".equals(username)) {
					String dbPool = getCommandOptions().get("db-pool") != null ? getCommandOptions().get("db-pool") : DEFAULT_POOL_FOLDER;
					// The error names the configuration folder and the pool, using "default" when
					// db-pool was not given.
					throw new InstallerException(InstallCommandLineMessages.format("ERR_PROXY_PWD_INSTALL", getCommandOptions().get("config"), dbPool));
				}
				pwd = conf.getPassword("db.password");
			}
		}
		// Also reached when there is no option and no saved configuration, because pwd is still
		// null.
		if (NullOrEmpty.nullOrEmpty(pwd)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_PROXY_PWD_MISSING"));
		}

		// Encode the password unless it is already encoded
		if (!pwd.startsWith("@")) {
			pwd = '@'+Passwords.goingOut(pwd);
		}

		// The public user name is always the fixed ORDS_PUBLIC_USER, whatever user the saved pool
		// has.
		proxyUserMap.add("user.name.public", "ORDS_PUBLIC_USER")
			.add("user.public.password", pwd);
		pwd = null;
		return proxyUserMap.build(); 
	}

    /**
     * @param conf ords command configuration
     * @param configLoc configuration folder
     * @param dbPool database connection pool name
     *  
     * @return database connection information for the connection type
     * @throws Exception
     */
    private Map<String, String> proxyUserDbConnInfo(Configuration conf, String configLoc, String dbPool) throws Exception {
		// Get the sys user and password if available
        Map<String, String> adminUserMap;
        // Administrator credentials are optional for install and are copied only when sys.password
        // is given; sys.user is copied as found even if that key is absent.
        if (getCommandOptions().containsKey("sys.password")) {
            adminUserMap = Immutables.maps().builder()
                    .add("sys.user", getCommandOptions().get("sys.user"))
                    .add("sys.password", getCommandOptions().get("sys.password"))
        			.build();
        } else {
        	adminUserMap = Maps.empty();
        }

		// Check if the user name and password are available
		Map<String, String> proxyUserMap = proxyUserOption(conf);

        // Database connection type
		Map<String, String> dbConnTypeMap = dbConnTypeOption(conf);
 
		// Get the PDB sys password if available
		Map<String, String> pdbMap = pdbOptions(getCommandOptions());

		// proxyUserOption runs before the connection type check, so a missing proxy password is
		// reported first.
		ImmutableMap<String, String> proxyUserConnType = Immutables.maps()
                	.builder()
                	.add(adminUserMap)
                	.add(proxyUserMap)
                	.add(dbConnTypeMap)
                	.add(pdbMap)
                	.build();

    	String dbConnType = dbConnTypeMap.get("db.connectionType");
        Map<String, String> connInfo;
		if ("basic".equals(dbConnType)) {
			connInfo = basicConnSchemaInfo(proxyUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			connInfo = tnsConnSchemaInfo(proxyUserConnType, conf);
		} else if ("customurl".equals(dbConnType)) {
			connInfo = customUrlConnSchemaInfo(proxyUserConnType, conf);
		} else {
			throw new IOException("ERROR: The database connection type is unknown, db.connectionType=" + dbConnType);
		}

		if (connInfo != null) {

			ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder().add(connInfo);

			// Get the gateway user if available
			Map<String, String> gatewayMap = plsqlGatewayOptions(conf, configLoc, dbPool, proxyUserMap);
			connMap.add(gatewayMap);

			// Get schema parameters for installing the ORDS metadata schema
			Map<String, String> schemaParams = getSchemaParameters(connMap.build());
			return gatewayInfo(schemaParams);

		} else {
            log.info("The connection information is null.");
            return Maps.empty();
		}
	}

 	/**
	 * Get the database connection information for the tns alias connection type style
	 * for installing the schema
 	 * (TNS Alias) Tns alias and tns directory option.
	 * @param userConnTypeMap user and connection type information
	 * @param conf connection pool configuration
	 * @return schema parameters for tns connection type style
	 * @throws Exception
	 */
	private Map<String, String> tnsConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		
        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        // Both values can come from options, from the saved configuration, or one from each.
        String tnsAlias = getConnectionValue(conf, "db-tns-alias", "db.tnsAliasName");
        String tnsDir = getConnectionValue(conf, "db-tns-dir", "db.tnsDirectory");

        StringBuilder sb = new StringBuilder();

        if (NullOrEmpty.nullOrEmpty(tnsAlias)) {
            sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-alias")).append(NEW_LINE);
        }
        if (NullOrEmpty.nullOrEmpty(tnsDir)) {
            sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-dir")).append(NEW_LINE);
        }
        if (sb.length() > 0) {
            sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
            throw new InstallerException(sb.toString());
        }

        // Check that the tnsnames.ora file exists and verify that the alias is in this file
        verifyTnsFolder(tnsDir);
        // Runs after verifyTnsFolder, so the alias is looked up only once the TNS folder has been
        // checked.
        verifyAliasName(tnsDir, tnsAlias);
        
        connInfoMap.add("db.tnsAliasName", tnsAlias)
        		.add("db.tnsDirectory", tnsDir);

		return connInfoMap.build();
	}

 	/**
	 * Get the PL/SQL Gateway administrator user option values
	 * 
	 * @param conf ords command configuration
	 * @param configLoc configuration folder
	 * @param dbPool database connection pool name
	 * @param proxyUserMap proxy user information
	 * 
	 * @return map with gateway user and optional password
	 * @throws Exception
	 */
	private Map<String, String> plsqlGatewayOptions(Configuration conf, String configLoc, String dbPool, Map<String, String> proxyUserMap) throws Exception {
        ImmutableMap.Builder<String, String> gatewayMap = Immutables.maps().builder();

        String confGatewayMode = null;
        String confDbUser = null;
        String migrateProxiedGatewayUser = null;
        if (conf != null) {
            // Saved user and mode are read only when a configuration was loaded; the direct branch
            // below uses them to set runtime.user.
            confDbUser = conf.get("db.username");
            confGatewayMode = conf.get("plsql.gateway.mode");

            // Check if settings will need to be updated with migrate proxied gateway user
            if (NullOrEmpty.nullOrEmpty(confGatewayMode) || "disabled".equals(confGatewayMode) || "proxied".equals(confGatewayMode)) {
                // Get the gateway user from the apex settings
                File configureFile = InstallMigrate.getMigrateConfigureFile(Paths.get(configLoc));
                // The migration file sits in the configuration folder; configLoc is non-empty here
                // because conf is loaded only when both folder and pool are set.
                if (configureFile.exists()) {
                	Properties gatewayProps = new SortedProperties();
                    try (InputStream in = Files.inputStream(configureFile)) {
                        // The file is an XML properties file whose keys are pool names and whose
                        // values are proxied gateway users.
                        gatewayProps.loadFromXML(in);
                    }
                    // Only an entry for the current pool counts; with pool "sales-eu" and no such
                    // key, migrateProxiedGatewayUser stays null.
                    if (gatewayProps.containsKey(dbPool)) {
                        migrateProxiedGatewayUser = gatewayProps.getProperty(dbPool);
                    }
                }
            }
        }

        // Determine if enabling the PL/SQL gateway has been asked for
        String gatewayUser = getCommandOptions().get("gateway-user");
        String gatewayMode = getCommandOptions().get("gateway-mode");
        // Proxied and disabled modes both make ORDS_PUBLIC_USER the database and runtime user.
        if ("proxied".equals(gatewayMode) || "disabled".equals(gatewayMode)) {
            // Checks the user public password is entered
            if (NullOrEmpty.nullOrEmpty(proxyUserMap.get("user.public.password"))) {
                // This check uses the password resolved by proxyUserOption, whether it came from
                // the command line or from the saved pool.
                throw new InstallerException(InstallCommandLineMessages.get("ERR_PROXY_PWD_MISSING"));
            }

        	// Only proxied mode records a gateway user; gatewayUser is null if gateway-user was
        	// not given.
        	if ("proxied".equals(gatewayMode)) {
        		gatewayMap.add("gateway.user", gatewayUser)
        			.add("user.name.public", "ORDS_PUBLIC_USER");
        	}
            gatewayMap.add("db.username", "ORDS_PUBLIC_USER");
            gatewayMap.add("plsql.gateway.mode", gatewayMode);
    		gatewayMap.add("runtime.user", "ORDS_PUBLIC_USER");

        } else if ("direct".equals(gatewayMode)) {

        	// Direct mode needs its own gateway password on the command line and fails without it.
        	if (NullOrEmpty.nullOrEmpty(getCommandOptions().get("gateway.password"))) {
        		throw new InstallerException(InstallCommandLineMessages.get("ERR_GATEWAY_PWD_REQUIRED"));
        	}

        	// This setting will need to be created for the gateway
        	gatewayMap.add("gateway.user", gatewayUser);
			gatewayMap.add("plsql.gateway.mode", gatewayMode);

			gatewayMap.add("gateway.password", getCommandOptions().get("gateway.password"));

			// runtime.user is set only when the saved mode was proxied, and then keeps the saved
			// database user.
			if ("proxied".equals(confGatewayMode)) {
				gatewayMap.add("runtime.user", confDbUser);
			}
		} else {
          	// Determine if the gateway user exists or pl/sql value set to enabled
			if (conf != null) {

				// With no gateway mode given, a proxied gateway user found in the migration file
				// is reused and proxied mode is set.
				if (!NullOrEmpty.nullOrEmpty(migrateProxiedGatewayUser)
							&& (NullOrEmpty.nullOrEmpty(confGatewayMode) || "proxied".equals(confGatewayMode) || "disabled".equals(confGatewayMode))) {
					// Use the proxied gateway user from the apex settings
					gatewayMap.add("gateway.user", migrateProxiedGatewayUser)
						.add("plsql.gateway.mode", "proxied")
						.add("db.username", "ORDS_PUBLIC_USER")
						.add("user.name.public", "ORDS_PUBLIC_USER")
						.add("runtime.user", "ORDS_PUBLIC_USER");
				} else {
					// Check if the apex settings need to be migrated
					gatewayMap.add("gateway.configure.apex", "true")
							.add("db.username", "ORDS_PUBLIC_USER")
							.add("user.name.public", "ORDS_PUBLIC_USER")
							.add("runtime.user", "ORDS_PUBLIC_USER");
				}
			} else {
				// Without saved settings there is nothing to migrate from, so the APEX settings
				// check is requested with the public user as database and runtime user.
				gatewayMap.add("db.username", "ORDS_PUBLIC_USER")
					.add("gateway.configure.apex", "true")
					.add("runtime.user", "ORDS_PUBLIC_USER");
			}
		}

		return gatewayMap.build();
	}

	/**
	 * Adds the gateway users to configure or remove in each container ({@code gateway.info}), found as the
	 * interactive install finds them: proxied mode configures the gateway user, the other modes remove it.
	 */
	private Map<String, String> gatewayInfo(Map<String, String> schemaParams) {
		String mode = schemaParams.get("plsql.gateway.mode");
		String gatewayUser = schemaParams.get("gateway.user");
		Map<String, String> proxiedMap = InstallPrompts.getDbProxiedUserMap(schemaParams.get("gateway.proxied.info"));
		String gatewayInfo = "proxied".equals(mode) && !NullOrEmpty.nullOrEmpty(gatewayUser)
				? InstallPrompts.checkConfiguredGatewayUser(proxiedMap, schemaParams.get("gateway.apex.info"), gatewayUser)
				: "disabled".equals(mode) || "direct".equals(mode) ? InstallPrompts.removeConfiguredGatewayUser(proxiedMap)
				: null;
		return NullOrEmpty.nullOrEmpty(gatewayInfo) ? schemaParams
				: Immutables.maps().builder().add(schemaParams).add("gateway.info", gatewayInfo).build();
	}

	/**
	 * Display the configuration location on the console
	 * @param configMap configuration folder
	 */
    private void displayConfigLocation(Map<String, String> configMap) {
		// Display the configuration folder to the user
    	String configLoc = configMap.get("config");
		// Nothing is logged when the config key is absent.
		if (configLoc != null) {
			log.info(InstallCommandLineMessages.format("INFO_CONFIG_FILES", configLoc));
		}
	}

	public static Builder builder(CommandConsole console, Log log) throws IOException {
		// Only the console is checked; log is stored as given.
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	public static class Builder {

		private final CommandConsole console;
		private final Log log;
		private Map<String, String> cmdOptions;
		private InstallType installType;

		/**
		 * Package-private, so callers outside the package must go through builder.
		 */
		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		public InstallNonInteractive build() {
			// Without options every lookup finds nothing; installType gets no default and must be
			// set before building.
			if (cmdOptions == null) {
				this.cmdOptions = Maps.empty();
			}
			return new InstallNonInteractive(console, log, cmdOptions, installType);
		}

		/**
		 * The map is kept by reference and is not copied.
		 */
		public Builder cmdOptions(Map<String, String> settings) {
			this.cmdOptions = settings;
			return this;
		}

		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}
	}
}
