/*
 * Turns a pool's db.* settings into a URL string through DatabaseURL.Builder. When
 * db.connectionType is missing, the type is inferred from which settings are present.
 */
package oracle.dbtools.common.config.db;

import java.nio.file.Paths;
import java.util.Locale;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Builds database URLs, also from a pool's connection settings.
 */
public class DatabaseURLs {
    public DatabaseURL.Builder builder() {
        return new DatabaseURL.Builder();
    }

    /** The URL the pool's settings describe, or null when they are incomplete. */
    public String getURL(Configuration conf) {
        String type = conf.get("db.connectionType");
        if (type == null) {
            // A custom URL wins over a TNS alias, and with neither, the basic host settings are
            // used.
            type = conf.get("db.customURL") != null ? "customurl"
                    : conf.get("db.tnsAliasName") != null ? "tns" : "basic";
        }
        // An unknown connection type makes ConnectionType.from throw IllegalArgumentException
        // here, before the switch is reached.
        DatabaseURL.Builder builder = builder().connectionType(DatabaseURL.ConnectionType.from(type))
                .connectionFactoryType(ConnectionFactoryType.connectionFactoryType(conf));
        switch (type.trim().toLowerCase(Locale.ROOT)) {
        case "customurl":
            // The custom URL is returned exactly as configured, without going through the builder.
            return conf.get("db.customURL");
        case "tns":
            String alias = conf.get("db.tnsAliasName");
            String folder = conf.get("db.tnsDirectory");
            return alias == null ? null
                    : builder.tnsAliasName(alias).tnsFolder(folder == null ? null : Paths.get(folder)).build().url();
        default:
            String host = conf.get("db.hostname");
            String port = conf.get("db.port");
            String service = conf.get("db.servicename");
            String sid = conf.get("db.sid");
            // Incomplete settings give null rather than an error: a missing host or port, or
            // neither a service nor a SID.
            if (host == null || port == null || (service == null && sid == null)) {
                return null;
            }
            // The port is trimmed first; a non-numeric port throws NumberFormatException.
            builder.host(host).port(Integer.parseInt(port.trim()));
            return (service != null ? builder.service(service) : builder.sid(sid)).build().url();
        }
    }
}
