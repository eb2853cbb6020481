/*
 * Serves a pool's settings from a ConfigurationMap and looks passwords up in its wallet first. get
 * and keys pass straight to the map, while getPassword tries the wallet and then falls back to the
 * map's plain value.
 */
package oracle.dbtools.jdbc.pools.local;

import java.util.Set;

import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A local pool's settings with the secrets of its wallet. The database password is the wallet's
 * secret for the pool's database and user, or else its {@code db.password} secret.
 */
public class LocalPoolConfiguration implements Configuration, DataSourceConfigurator {
    private static final String DB_PASSWORD = "db.password";

    private final ConfigurationMap settings;
    private final Wallet wallet;

    public LocalPoolConfiguration(ConfigurationMap settings, Wallet wallet) {
        this.settings = settings;
        this.wallet = wallet;
    }

    @Override
    public String get(String key) {
        return settings.get(key);
    }

    @Override
    public Set<String> keys() {
        return settings.keys();
    }

    @Override
    public String getPassword(String key) {
        char[] secret = null;
        if (wallet != null) {
            // Only the db.password key gets a database-specific lookup: the database is described
            // from the settings, and the secret is keyed by it and by db.username, with
            // ORDS_PUBLIC_USER passed as the default user.
            DatabaseSpecifier database = DB_PASSWORD.equals(key) ? DatabaseSpecifier.from(settings) : null;
            if (database != null) {
                secret = wallet.getSecret(database, get("db.username", "ORDS_PUBLIC_USER"));
            }
            // Any other key, or a password with no secret for that database and user, falls back
            // to the wallet's secret stored under the key itself.
            if (secret == null) {
                secret = wallet.getSecret(key);
            }
        }
        // Without a wallet, or when neither lookup found a secret, the plain setting is returned,
        // which may be null.
        return secret != null ? new String(secret) : settings.get(key);
    }

    @Override
    public String toString() {
        return settings.toString();
    }
}
