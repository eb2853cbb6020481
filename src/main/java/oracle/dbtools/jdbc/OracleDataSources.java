/*
 * Configures a thin-driver data source to reach a database by a service alias, with the alias
 * resolved in a TNS admin folder and the connection secured through a wallet. A single shared
 * instance hands out Builders. Each Builder gathers values, and configure then writes them into a
 * given OracleDataSource as its URL and connection properties.
 */
package oracle.dbtools.jdbc;

import java.net.URI;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Builds the settings of a data source that connects to a service alias of a TNS admin folder through a wallet.
 */
public final class OracleDataSources {
    private static final OracleDataSources INSTANCE = new OracleDataSources();

    private OracleDataSources() {
    }

    public static OracleDataSources instance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    /**
     * Each setter only records its value; nothing reaches a data source until configure is called,
     * and values left unset stay null and are not written.
     */
    public static final class Builder {
        private String serviceAlias;
        private String user;
        private String password;
        private String tnsAdmin;
        private String walletLocation;
        private URI httpsProxy;

        private Builder() {
        }

        public Builder serviceAlias(String alias) {
            serviceAlias = alias;
            return this;
        }

        public Builder user(String name) {
            user = name;
            return this;
        }

        public Builder password(String secret) {
            password = secret;
            return this;
        }

        public Builder tnsAdmin(String folder) {
            tnsAdmin = folder;
            return this;
        }

        public Builder walletLocation(String folder) {
            walletLocation = folder;
            return this;
        }

        public Builder httpsProxy(URI proxy) {
            httpsProxy = proxy;
            return this;
        }

        /**
         * Sets the data source's URL to the service alias and adds the folders, the proxy and the credentials
         * given so far to its connection properties.
         */
        public void configure(OracleDataSource datasource) {
            datasource.setURL("jdbc:oracle:thin:@" + serviceAlias);
            Properties current = datasource.getConnectionProperties();
            // The data source's current properties are copied first, so keys this builder leaves
            // unset keep their values and the keys it sets replace them.
            Properties props = new Properties();
            if (current != null) {
                props.putAll(current);
            }
            put(props, "oracle.net.tns_admin", tnsAdmin);
            put(props, "oracle.net.wallet_location", walletLocation);
            // Server DN matching is turned on every time, whatever the current properties held.
            props.setProperty("oracle.net.ssl_server_dn_match", "true");
            put(props, "oracle.net.https_proxy", httpsProxy == null ? null : httpsProxy.getAuthority());
            put(props, "user", user);
            put(props, "password", password);
            datasource.setConnectionProperties(props);
        }

        private static void put(Properties props, String key, String value) {
            if (value != null) {
                props.setProperty(key, value);
            }
        }
    }
}
