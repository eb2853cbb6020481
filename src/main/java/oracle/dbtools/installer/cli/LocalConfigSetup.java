/*
 * Writes installer-supplied settings into a local configuration folder. They go either to one pool
 * folder, chosen by the "db-pool" install setting, or to the global settings under the "config"
 * path. The constructor resolves the folders and builds the shared dependency bundle and a locator
 * for that pool. updateConfiguration then runs four passes in a fixed order: connection settings,
 * gateway user and wallet, feature flags, and everything else. Each pass builds its own
 * LocalPoolSettings for the same pool folder. Connection keys, feature keys and plsql.gateway.mode
 * are skipped by the last pass, so it cannot overwrite what the earlier passes decided.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Paths;

import oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;

public class LocalConfigSetup {
    /**
     * Bundle of log, global settings, config path and wallets shared by every write and by removal
     * of global settings.
     */
    private final LocalPoolConfigDependencies deps;
    private final java.nio.file.Path globalFolder;

    /**
     * Reads existing values from the chosen pool and removes pool-specific settings;
     * getExistingValue and removeSetting go through it.
     */
    private final LocalPoolLocator locator;
    /**
     * Known setting definitions keyed by name; they decide whether a name is secure (stored as a
     * secret) or global (removed from global settings).
     */
    private final java.util.Map<java.lang.String, oracle.dbtools.plugin.api.conf.ConfigurationSetting> settings;
    /**
     * Target pool folder that every LocalPoolSettings built here writes into.
     */
    private final java.nio.file.Path poolFolder;
    /**
     * Raw installer options keyed by setting name; every update method reads its values from here.
     */
    private final java.util.Map<java.lang.String, java.lang.String> installSettings;

    /**
     * Passed as an argument to the unknown-setting warning message.
     */
    private static final java.lang.String CONFIG_INFO = "ords config info";

    private static final java.lang.String DEFAULT_POOL_FOLDER = "default";

    private static final java.lang.String GLOBAL_FOLDER = "global";

    /**
     * The "config" install setting must be present, because Paths.get throws NullPointerException
     * on a null string.
     */
    public LocalConfigSetup(oracle.dbtools.plugin.api.logging.Log log, java.util.Map<java.lang.String, oracle.dbtools.plugin.api.conf.ConfigurationSetting> settings, java.util.Map<java.lang.String, java.lang.String> installSettings) throws java.lang.Exception {
        java.lang.String configFldr = installSettings.get("config");
        java.nio.file.Path configPath = Paths.get(configFldr);
        java.lang.String dbPool = installSettings.get("db-pool");
        oracle.dbtools.conf.wallets.Wallets wallets = new oracle.dbtools.conf.wallets.Wallets(configPath, null);
        oracle.dbtools.conf.fs.LocalConfiguration globalSettings = new oracle.dbtools.conf.fs.LocalConfiguration(log, configPath);
        globalFolder = configPath.resolve("global");
        deps = new oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies(log, globalSettings, configPath, wallets);
        // A missing "db-pool" or the value "default" selects deps.defaultPoolFolder(); for example
        // "db-pool"="pdb1" resolves to poolsFolder()/pdb1.
        poolFolder = dbPool != null && (!"default".equals(dbPool)) ? deps.poolsFolder().resolve(dbPool) : deps.defaultPoolFolder();
        locator = new oracle.dbtools.jdbc.pools.local.LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
        this.settings = settings;
        this.installSettings = installSettings;
        deps.log().fine(((((("LocalConfigSetup config path=" + configPath.toString()) + " globalFolder=") + globalFolder.toString()) + " poolFolder=") + poolFolder.toString()));
    }

    /**
     * Order matters: connection settings first delete keys of the other connection types, and
     * updateAllSettings runs last because it skips the keys the earlier passes own.
     */
    public void updateConfiguration() throws java.lang.Exception {
        updateConnectionSettings();
        updatePoolUserWalletSettings();
        updateFeatureSettings();
        updateAllSettings();
    }

    /**
     * Keeps only one connection style in the pool. It deletes the keys of the other two types,
     * then writes db.connectionType and those keys of the chosen type that appear in
     * installSettings. For example "basic" with db.servicename set deletes the TNS keys,
     * db.customURL and db.sid, then writes any of db.hostname, db.port, db.servicename and db.sid
     * that are given.
     */
    public void updateConnectionSettings() throws java.lang.Exception {
        java.lang.String dbConnType = installSettings.get("db.connectionType");
        oracle.dbtools.common.immutables.ImmutableList.Builder<java.lang.String> connDeleteList = oracle.dbtools.common.immutables.Immutables.lists().<java.lang.String>builder();
        java.util.Set<java.lang.String> connSet = null;
        // A null or empty db.connectionType leaves connSet null, so nothing is removed or written.
        if (!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(dbConnType)) {
            switch (dbConnType) {
                case "basic" :
                    connSet = oracle.dbtools.installer.cli.LocalConfigSetup.BASIC_CONN_SETTINGS;
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.TNS_CONN_SETTINGS);
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS);
                    // When both a service name and a SID are given, the service name wins and
                    // db.sid is deleted.
                    if (!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(installSettings.get("db.servicename"))) {
                        connDeleteList.add("db.sid");
                    }else
                        if (!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(installSettings.get("db.sid"))) {
                            connDeleteList.add("db.servicename");
                        }
                    break;
                case "tns" :
                    connSet = oracle.dbtools.installer.cli.LocalConfigSetup.TNS_CONN_SETTINGS;
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.BASIC_CONN_SETTINGS);
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS);
                    break;
                case "customurl" :
                    connSet = oracle.dbtools.installer.cli.LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS;
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.BASIC_CONN_SETTINGS);
                    connDeleteList.add(oracle.dbtools.installer.cli.LocalConfigSetup.TNS_CONN_SETTINGS);
                    break;
                // An unrecognised type only logs a warning; connSet stays null, so existing
                // connection settings are left untouched.
                default :
                    deps.log().warning("Unknown connection type. db.connectionType=" + dbConnType);
                    break;
            }
        }
        if (connSet != null) {
            java.util.List<java.lang.String> deleteList = connDeleteList.build();
            removeSettings(deleteList);
            oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
            localPool.updateSetting("db.connectionType", installSettings.get("db.connectionType"), false);
            for (java.lang.String name : connSet) {
                // Only keys actually supplied are written; keys of the chosen type that were not
                // supplied keep their current pool values.
                if (installSettings.containsKey(name)) {
                    java.lang.String value = installSettings.get(name);
                    localPool.updateSetting(name, value, false);
                }
            }
        }
    }

    /**
     * Each flag's effective value is the install value when it is non-empty, else the pool's
     * current value. Database Actions (feature.sdw) needs both other features enabled. For
     * example, install feature.sdw=true while the pool holds restEnabledSql.active=false logs a
     * warning and writes none of the three flags.
     */
    private void updateFeatureSettings() throws java.lang.Exception {
        java.lang.String sdwValue = getExistingValue("feature.sdw");
        java.lang.String dbApiValue = getExistingValue("database.api.enabled");
        java.lang.String restEnabledValue = getExistingValue("restEnabledSql.active");
        boolean valid = true;
        if ((!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(sdwValue)) && "true".equals(sdwValue)) {
            if ((!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(dbApiValue)) && "false".equals(dbApiValue)) {
                deps.log().warning("Cannot disable Database API feature because Database Actions requires this feature to be enabled");
                valid = false;
            }
            if ((!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(restEnabledValue)) && "false".equals(restEnabledValue)) {
                deps.log().warning("Cannot disable REST-Enabled SQL feature because Database Actions requires this feature to be enabled");
                valid = false;
            }
        }
        // When the combination is valid, every non-null effective value is written back, including
        // values that came unchanged from the pool.
        if (valid) {
            oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
            if (sdwValue != null) localPool.updateSetting("feature.sdw", sdwValue, false);
            if (dbApiValue != null) localPool.updateSetting("database.api.enabled", dbApiValue, false);
            if (restEnabledValue != null) localPool.updateSetting("restEnabledSql.active", restEnabledValue, false);
        }
    }

    /**
     * An empty or missing install value falls back to the pool value, which may itself be null.
     */
    private java.lang.String getExistingValue(java.lang.String name) {
        return (!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(installSettings.get(name))) ? installSettings.get(name) : locator.conf().get(name);
    }

    /**
     * Writes every remaining install option that has a definition in settings; names without a
     * definition are skipped silently. Secure definitions are stored through updateSecret, others
     * as plain settings.
     */
    private void updateAllSettings() throws java.lang.Exception {
        if (installSettings.size() > 0) {
            oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
            for (java.lang.String settingName : installSettings.keySet()) {
                if (((!oracle.dbtools.installer.cli.LocalConfigSetup.CONN_SETTINGS.contains(settingName)) && (!oracle.dbtools.installer.cli.LocalConfigSetup.FEATURE_SETTINGS.contains(settingName))) && (!"plsql.gateway.mode".equals(settingName))) {
                    java.lang.String value = installSettings.get(settingName);
                    if (settings.containsKey(settingName)) {
                        oracle.dbtools.plugin.api.conf.ConfigurationSetting setting = settings.get(settingName);
                        // A null definition under a present key is treated as not secure.
                        boolean isSecret = (setting != null) && setting.isSecure();
                        if (isSecret) {
                            localPool.updateSecret(settingName, value);
                        }else {
                            localPool.updateSetting(settingName, value, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Direct gateway mode applies only when gateway.user is given and plsql.gateway.mode is
     * "direct". In that mode the gateway user becomes db.username and gateway.password is stored
     * as the db.password secret. Otherwise the mode comes from the CDB gateway info or the
     * requested mode, and the public user's credentials are stored.
     */
    private void updatePoolUserWalletSettings() throws java.lang.Exception {
        oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
        java.lang.String gatewayUser = installSettings.get("gateway.user");
        boolean directGateway = (gatewayUser != null) && "direct".equals(installSettings.get("plsql.gateway.mode"));
        if (directGateway) {
            localPool.updateSetting("db.username", gatewayUser, false);
            localPool.updateSetting("plsql.gateway.mode", "direct", false);
            updateWallet("gateway.password", "db.password");
        }else {
            java.lang.String installType = installSettings.get("installer");
            // For CDB install or upgrade, the mode is read from the text of gateway.info and
            // checked in the order proxied, disabled, direct; text containing both "proxied" and
            // "direct" yields proxied.
            if ("cdb.install".equals(installType) || "cdb.upgrade".equals(installType)) {
                java.lang.String gatewayInfo = installSettings.get("gateway.info");
                if (!oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(gatewayInfo)) {
                    if (gatewayInfo.contains("proxied")) {
                        localPool.updateSetting("plsql.gateway.mode", "proxied", false);
                    }else
                        if (gatewayInfo.contains("disabled")) {
                            localPool.updateSetting("plsql.gateway.mode", "disabled", false);
                        }else
                            if (gatewayInfo.contains("direct")) {
                                localPool.updateSetting("plsql.gateway.mode", "direct", false);
                            }

                }
            }else
                if ("disabled".equals(installSettings.get("plsql.gateway.mode"))) {
                    removeSetting("plsql.gateway.mode");
                }else
                    if ("proxied".equals(installSettings.get("plsql.gateway.mode"))) {
                        localPool.updateSetting("plsql.gateway.mode", "proxied", false);
                    }


            // Runs after either non-direct branch. db.username is taken from installSettings as
            // is, and the public password is stored under db.password.
            if (installSettings.containsKey("user.public.password")) {
                updateSetting("db.username");
                updateWallet("user.public.password", "db.password");
            }
        }
    }

    /**
     * Stores the option under its own name, with decrypt set to true.
     */
    public void updateWallet(java.lang.String name) throws java.lang.Exception {
        updateWallet(name, name, true);
    }

    /**
     * Same as the three-argument form, with decrypt set to true.
     */
    public void updateWallet(java.lang.String name, java.lang.String settingName) throws java.lang.Exception {
        updateWallet(name, settingName, true);
    }

    /**
     * Skips silently when no non-empty value exists under name.
     */
    public void updateWallet(java.lang.String name, java.lang.String settingName, boolean decrypt) throws java.lang.Exception {
        if (oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(installSettings.get(name))) {
            return;
        }
        // For a db.password target the secret is read from the source key (for example
        // gateway.password). For any other target it is read from the settingName key, so
        // updateWallet("a", "b") stores the value of "b".
        boolean isDatabasePassword = "db.password".equals(settingName);
        java.lang.String encryptedPassword = (isDatabasePassword) ? installSettings.get(name) : installSettings.get(settingName);
        oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
        localPool.updateSecret(settingName, encryptedPassword, decrypt);
        // Drops this method's reference to the secret; installSettings still holds its own entry.
        encryptedPassword = null;
    }

    /**
     * Copies one install option unchanged into the pool, under the same name.
     */
    public void updateSetting(java.lang.String name) throws java.lang.Exception {
        java.lang.String value = installSettings.get(name);
        oracle.dbtools.jdbc.pools.local.LocalPoolSettings localPool = oracle.dbtools.jdbc.pools.local.LocalPoolSettings.<oracle.dbtools.jdbc.pools.local.LocalPoolConfigDependencies>builder(deps, settings).poolFolder(poolFolder).build();
        localPool.updateSetting(name, value, false);
    }

    /**
     * Reads the value under legacyName and writes it to global settings under localName, or under
     * legacyName when localName is null or empty. An unknown name only logs a warning and is still
     * written. The value must be present, since value.equals throws NullPointerException on null.
     * The write and its log happen only when the value differs from the current global value.
     */
    public void updateStandaloneGlobalSetting(java.lang.String legacyName, java.lang.String localName) throws java.io.IOException {
        java.lang.String value = installSettings.get(legacyName);
        java.lang.String name = (oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty(localName)) ? legacyName : localName;
        oracle.dbtools.plugin.api.conf.ConfigurationSetting setting = settings.get(name);
        if (setting == null) {
            deps.log().warning(oracle.dbtools.installer.cli.InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, oracle.dbtools.installer.cli.LocalConfigSetup.CONFIG_INFO).toString());
        }
        java.lang.String existingVal = deps.globalSettings().get(name);
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value));
        }
    }

    /**
     * Same as updateStandaloneGlobalSetting, using a single name for both lookup and storage.
     */
    public void updateGlobalSetting(java.lang.String name) throws java.io.IOException {
        java.lang.String value = installSettings.get(name);
        oracle.dbtools.plugin.api.conf.ConfigurationSetting setting = settings.get(name);
        if (setting == null) {
            deps.log().warning(oracle.dbtools.installer.cli.InstallCommandLineMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, oracle.dbtools.installer.cli.LocalConfigSetup.CONFIG_INFO).toString());
        }
        java.lang.String existingVal = deps.globalSettings().get(name);
        if (!value.equals(existingVal)) {
            deps.set(name, value);
            deps.log().info(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value));
        }
    }

    private void removeSettings(java.util.List<java.lang.String> deleteList) throws java.io.IOException {
        for (java.lang.String name : deleteList) {
            removeSetting(name);
        }
    }

    /**
     * Names without a definition, or whose definition is not global, are removed from the pool
     * through the locator; global ones are removed from global settings. Either way, nothing is
     * removed or logged when no value is currently stored.
     */
    private void removeSetting(java.lang.String name) throws java.io.IOException {
        oracle.dbtools.plugin.api.conf.ConfigurationSetting setting = settings.get(name);
        boolean isPoolSpecific = (setting == null) || (!setting.isGlobal());
        if (isPoolSpecific) {
            java.lang.String existingVal = locator.conf().get(name);
            if (existingVal != null) {
                locator.remove(name);
                deps.log().info(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_DELETE_MESSAGE", name, locator.name()));
            }
        }else {
            java.lang.String existingVal = deps.globalSettings().get(name);
            if (existingVal != null) {
                deps.remove(name);
                deps.log().info(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE", name));
            }
        }
    }

    /**
     * Keys of a host/port connection; the service name or SID identifies the database.
     */
    public static final java.util.Set<java.lang.String> BASIC_CONN_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add(oracle.dbtools.common.util.Iterables.<java.lang.String>iterable("db.hostname", "db.port", "db.servicename", "db.sid")).build();

    public static final java.util.Set<java.lang.String> CUSTOM_URL_CONN_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add(oracle.dbtools.common.util.Iterables.<java.lang.String>iterable("db.customURL")).build();

    public static final java.util.Set<java.lang.String> TNS_CONN_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add(oracle.dbtools.common.util.Iterables.<java.lang.String>iterable("db.tnsAliasName", "db.tnsDirectory")).build();

    /**
     * Union of all connection keys plus the type, user name and password. updateAllSettings skips
     * these so only the connection and wallet passes write them.
     */
    private static final java.util.Set<java.lang.String> CONN_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add(oracle.dbtools.installer.cli.LocalConfigSetup.BASIC_CONN_SETTINGS).add(oracle.dbtools.installer.cli.LocalConfigSetup.TNS_CONN_SETTINGS).add(oracle.dbtools.installer.cli.LocalConfigSetup.CUSTOM_URL_CONN_SETTINGS).add("db.connectionType").add("db.username").add("db.password").build();

    /**
     * Feature flags validated together by updateFeatureSettings and skipped by updateAllSettings.
     */
    private static final java.util.Set<java.lang.String> FEATURE_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add("feature.sdw").add("database.api.enabled").add("restEnabledSql.active").build();

    public static final java.util.Set<java.lang.String> INTERNAL_SETTINGS = oracle.dbtools.common.immutables.Immutables.<java.lang.String>sets().<java.lang.String>builder().add("rest.services.apex.add").add("rest.services.ords.add").add("plsql.gateway.add").add("user.apex.public.password").add("apex.release").add("cdb.common.schema").add("cdb.install").add("cdb.root").add("config.dir").add("config.status").add("conn.factory.type").add("containers.info").add("container.schema.tablespaces").add("db.url").add("db.version").add("file.default.parameter").add("exclude.user.public").add("gateway.password").add("gateway.user").add("log.folder").add("installer").add("install.params").add("file.parameter").add("install.type").add("migrate.apex.rest").add("ords.admin.password").add("ords.admin.username").add("ords.sqldev.password").add("ords.sqldev.username").add("file.creator").add("pdb.disable.lockdown").add("pdb.exclude").add("pdb.open.asneeded").add("pdb.open.readwrite").add("pdb.skip.closed").add("pdb.skip.readonly").add("product.abbreviation").add("product.name").add("product.version").add("reset.passwords").add("schema.name").add("schema.only").add("ords.schema.password").add("schema.tablespace.default").add("schema.tablespace.temp").add("schema.version").add("security.generate.token.enabled").add("service.type").add("sqldev").add("standalone.mode").add("standalone.skip.static.resources").add("sys.password").add("sys.user").add("user.apex.listener.password").add("user.apex.restpublic.password").add("bequeath.connect").add("user.public.password").add("user.name.apex.listener").add("user.name.metadata").add("user.name.public").add("user.name.apex.restpublic").add("user.tablespace.default").add("user.tablespace.temp").add("use.oraclescript.param").add("conf.use.wallet").build();
}
