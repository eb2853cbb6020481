package oracle.dbtools.installer.migrate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolSettings;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Moves a legacy configuration into the current layout of the same folder. The legacy layout is
 * the folder itself or {@code <config>/ords}: {@code defaults.xml} with the settings, {@code conf/<pool>[_<user>].xml} per
 * pool (the pool takes the user of {@code <pool>_pu.xml}), {@code url-mapping.xml} and the global wallet
 * {@code global/wallet}. The legacy pool {@code apex} becomes the chosen pool; the users of its gateway pool ({@code apex.xml}) are kept in
 * {@code <config>/.migrate} for the install to proxy them.
 */
public final class InstallMigrate {
	private static final String LEGACY_FOLDER = "ords";
	private static final String LEGACY_DEFAULTS = "defaults.xml";
	private static final String LEGACY_POOLS = "conf";
	private static final String LEGACY_APEX_POOL = "apex";
	private static final String LEGACY_PUBLIC_USER_SUFFIX = "_pu";
	private static final String MIGRATE_FILE = ".migrate";
	private static final String DATABASES_FOLDER = "databases";
	private static final String DEFAULT_POOL = "default";

	private final Log log;
	private final Path config;
	private final String dbPool;
	private final Map<String, ConfigurationSetting> settings;

	private InstallMigrate(Log log, Path config, String dbPool, Map<String, ConfigurationSetting> settings) {
		this.log = log;
		this.config = config;
		this.dbPool = dbPool == null ? DEFAULT_POOL : dbPool;
		this.settings = settings;
	}

	/** True while the folder holds a legacy configuration not yet migrated. */
	public static boolean isLegacyConfiguration(Path config) {
		return Files.isRegularFile(legacyPath(config).resolve(LEGACY_DEFAULTS))
				&& !Files.isDirectory(config.resolve(DATABASES_FOLDER));
	}

	/** The legacy settings are in the folder itself or in its ords folder. */
	private static Path legacyPath(Path config) {
		return Files.isRegularFile(config.resolve(LEGACY_DEFAULTS)) ? config : config.resolve(LEGACY_FOLDER);
	}

	public static File getMigrateConfigureFile(Path config) {
		return config.resolve(MIGRATE_FILE).toFile();
	}

	/** Forgets the pool's migrated gateway user; the file goes when it holds none. */
	public static void cleanupMigrateConfigureFile(Path config, String dbPool) throws IOException {
		File file = getMigrateConfigureFile(config);
		if (!file.exists()) {
			return;
		}
		Properties users = load(file.toPath());
		users.remove(dbPool == null ? DEFAULT_POOL : dbPool);
		if (users.isEmpty()) {
			Files.delete(file.toPath());
		} else {
			store(users, file.toPath());
		}
	}

	/** Migrates; the map holds the configuration folder ({@code config}) and the pool ({@code db-pool}). */
	public Map<String, String> migrateLegacyConfigurations() throws Exception {
		Path legacy = legacyPath(config);
		Properties defaults = load(legacy.resolve(LEGACY_DEFAULTS));
		LocalPoolConfigDependencies deps = new LocalPoolConfigDependencies(log, new LocalConfiguration(log, config),
				config, new Wallets(config, log));
		Properties gatewayUsers = new SortedProperties();
		File[] poolFiles = legacy.resolve(LEGACY_POOLS).toFile().listFiles((dir, name) -> name.endsWith(".xml"));
		if (poolFiles != null) {
			for (File poolFile : poolFiles) {
				String name = poolFile.getName().substring(0, poolFile.getName().length() - 4);
				boolean userPool = name.contains("_");
				String legacyPool = userPool ? name.substring(0, name.indexOf('_')) : name;
				String pool = LEGACY_APEX_POOL.equals(legacyPool) ? dbPool : legacyPool;
				Properties poolSettings = load(poolFile.toPath());
				if (!userPool) {
					// the pool without a user suffix is the gateway's: its user is proxied after migration
					if (poolSettings.getProperty("db.username") != null) {
						gatewayUsers.setProperty(pool, poolSettings.getProperty("db.username"));
					}
					continue;
				}
				// of the user files only the public user's (_pu) gives the pool its user; the listener's and the REST
				// user's have no place in the current layout
				if (name.endsWith(LEGACY_PUBLIC_USER_SUFFIX)) {
					migratePool(deps, pool, defaults, poolSettings);
				}
			}
		}
		if (!gatewayUsers.isEmpty()) {
			store(gatewayUsers, getMigrateConfigureFile(config).toPath());
		}
		GlobalWallet.builder(log).legacyPath(legacy).localPath(config).build().migrate();
		UrlMapping.builder(log).legacyPath(legacy).localPath(config).context(null).pool(LEGACY_APEX_POOL, dbPool).build()
				.migrate();
		return Immutables.maps().<String, String>builder().add("config", config.toString()).add("db-pool", dbPool)
				.build();
	}

	private void migratePool(LocalPoolConfigDependencies deps, String pool, Properties defaults,
			Properties poolSettings) throws Exception {
		Path poolFolder = deps.poolsFolder().resolve(pool);
		Files.createDirectories(poolFolder);
		LocalPoolSettings local = LocalPoolSettings.builder(deps, settings).poolFolder(poolFolder).build();
		Properties merged = new SortedProperties();
		merged.putAll(defaults);
		merged.putAll(poolSettings);
		for (String name : merged.stringPropertyNames()) {
			if (!"db.password".equals(name)) {
				local.updateSetting(name, merged.getProperty(name), false);
			}
		}
		String password = merged.getProperty("db.password");
		if (password != null) {
			local.updateSecret("db.password", password, password.startsWith("@"));
		}
		log.info(InstallCommandLineMessages.format("INFO_MIGRATE_POOL", pool, poolFolder));
	}

	private static Properties load(Path file) throws IOException {
		Properties properties = new SortedProperties();
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.loadFromXML(in);
			}
		}
		return properties;
	}

	private static void store(Properties properties, Path file) throws IOException {
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.storeToXML(out, null);
		}
	}

	public static Builder builder(Log log) {
		return new Builder(log);
	}

	public static final class Builder {
		private final Log log;
		private Path config;
		private String dbPool;
		private Map<String, ConfigurationSetting> settings;

		Builder(Log log) {
			this.log = log;
		}

		public Builder config(Path config) {
			this.config = config;
			return this;
		}

		public Builder dbPoolOption(String dbPool) {
			this.dbPool = dbPool;
			return this;
		}

		public Builder using(Map<String, ConfigurationSetting> settings) {
			this.settings = settings;
			return this;
		}

		public InstallMigrate build() {
			return new InstallMigrate(log, config, dbPool, settings);
		}
	}
}
