package oracle.dbtools.common.config.db;

import java.util.Locale;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * How connections of a pool are made: through the database's own driver URL, or through a custom
 * JDBC URL of another driver.
 */
public enum ConnectionFactoryType {
    DEFAULT, CUSTOM;

    public String moniker() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** CUSTOM for a custom URL that is not one of the database's own driver URLs. */
    public static ConnectionFactoryType connectionFactoryType(Configuration conf) {
        String url = conf.get("db.customURL");
        return "customurl".equals(conf.get("db.connectionType")) && url != null
                && !url.toLowerCase(Locale.ROOT).startsWith("jdbc:oracle") ? CUSTOM : DEFAULT;
    }
}
