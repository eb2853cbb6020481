/*
 * Holds a finished JDBC URL string. Builder collects the parts, and build chooses the form by
 * connection type. A custom URL is used unchanged, and a TNS alias is resolved through
 * tnsnames.ora in the given folder when possible. Otherwise a host and port URL is made with the
 * service name, or with the SID when there is no service. The driver type chooses the
 * jdbc:oracle:thin or jdbc:oracle:oci prefix.
 */
package oracle.dbtools.common.config.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * A database's JDBC URL, built from a host, port and service name or SID, a TNS alias with its
 * folder, or given as a custom URL.
 */
public final class DatabaseURL {
    private final String url;

    private DatabaseURL(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }

    public enum ConnectionType {
        BASIC, TNS, CUSTOMURL;

        public static ConnectionType from(String value) {
            // Trims and upper-cases, so " tns " gives TNS; an unknown value makes valueOf throw
            // IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    public enum DriverType {
        THIN, OCI;

        public static DriverType from(String value) {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    public static class Builder {
        private String host;
        /**
         * Unless set, the port is 1521 and the connection is BASIC over the thin driver.
         */
        private int port = 1521;
        private String service;
        private String sid;
        private String tnsAliasName;
        private Path tnsFolder;
        private String customURL;
        private ConnectionType connectionType = ConnectionType.BASIC;
        private DriverType driverType = DriverType.THIN;
        private ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.DEFAULT;

        Builder() {
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder service(String service) {
            this.service = service;
            return this;
        }

        public Builder sid(String sid) {
            this.sid = sid;
            return this;
        }

        public Builder tnsAliasName(String tnsAliasName) {
            this.tnsAliasName = tnsAliasName;
            return this;
        }

        public Builder tnsFolder(Path tnsFolder) {
            this.tnsFolder = tnsFolder;
            return this;
        }

        public Builder customURL(String customURL) {
            this.customURL = customURL;
            return this;
        }

        public Builder connectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder driverType(DriverType driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder connectionFactoryType(ConnectionFactoryType connectionFactoryType) {
            this.connectionFactoryType = connectionFactoryType;
            return this;
        }

        public DatabaseURL build() {
            // For example, the OCI driver gives jdbc:oracle:oci:@; a custom URL ignores this
            // prefix.
            String prefix = "jdbc:oracle:" + driverType.name().toLowerCase(Locale.ROOT) + ":@";
            switch (connectionType) {
            case CUSTOMURL:
                return new DatabaseURL(customURL);
            case TNS:
                return new DatabaseURL(tnsURL(prefix));
            default:
                // A service gives the //host:port/service form, for example
                // jdbc:oracle:thin:@//db1:1521/orcl. Without one the host:port:sid form is used,
                // for example jdbc:oracle:thin:@db1:1521:ORCL. If both are set, the service wins.
                return new DatabaseURL(service != null ? prefix + "//" + host + ":" + port + "/" + service
                        : prefix + host + ":" + port + ":" + sid);
            }
        }

        /** The alias is resolved through tnsnames.ora in the folder, so any driver can use the URL. */
        private String tnsURL(String prefix) {
            // Without a folder the alias is passed on unresolved.
            if (tnsFolder != null) {
                try {
                    for (TCPTNSEntry entry : TNSHelper.parseTnsFile(new File(tnsFolder.toFile(), "tnsnames.ora"))) {
                        // Aliases match case-insensitively, and the first matching entry that has
                        // a JDBC URL wins; matching entries without one are skipped.
                        if (entry.getName().equalsIgnoreCase(tnsAliasName) && entry.getJDBCUrl() != null) {
                            return entry.getJDBCUrl();
                        }
                    }
                } catch (IOException e) {
                    // unreadable file: keep the alias for the driver to resolve
                }
            }
            // For example, alias mydb with the thin driver gives jdbc:oracle:thin:@mydb.
            return prefix + tnsAliasName;
        }
    }
}
