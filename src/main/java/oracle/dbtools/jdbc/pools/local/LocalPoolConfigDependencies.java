/*
 * Bundles what the local pool settings need: the log, the global settings, the configuration
 * folder and the wallets. It also derives the pool folder paths from the configuration folder.
 * poolsFolder resolves the databases folder under it, and defaultPoolFolder resolves default under
 * that, so both follow whatever folder the constructor got. set and remove write through to the
 * global settings and pass on their IOException.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.conf.fs.LocalConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the local pool settings work with: the configuration folder's global settings, its
 * {@code databases} folder of pools, and its wallets.
 */
public class LocalPoolConfigDependencies {
    private static final String DATABASES_FOLDER = "databases";
    private static final String DEFAULT_POOL_FOLDER = "default";

    private final Log log;
    private final LocalConfiguration globalSettings;
    private final Path configFolder;
    private final Wallets wallets;

    public LocalPoolConfigDependencies(Log log, LocalConfiguration globalSettings, Path configFolder,
            Wallets wallets) {
        this.log = log;
        this.globalSettings = globalSettings;
        this.configFolder = configFolder;
        this.wallets = wallets;
    }

    public Path poolsFolder() {
        // Resolving touches no disk, so the folder need not exist; e.g. a configuration folder
        // /conf gives /conf/databases.
        return configFolder.resolve(DATABASES_FOLDER);
    }

    public Path defaultPoolFolder() {
        // For a configuration folder /conf this is /conf/databases/default.
        return poolsFolder().resolve(DEFAULT_POOL_FOLDER);
    }

    public Configuration globalSettings() {
        return globalSettings;
    }

    public Wallets wallets() {
        return wallets;
    }

    public Log log() {
        return log;
    }

    /** Sets a global setting. */
    public void set(String name, String value) throws IOException {
        globalSettings.set(name, value);
    }

    /** Removes a global setting. */
    public void remove(String name) throws IOException {
        globalSettings.remove(name);
    }
}
