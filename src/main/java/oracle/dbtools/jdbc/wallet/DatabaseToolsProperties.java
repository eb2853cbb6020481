package oracle.dbtools.jdbc.wallet;

import java.net.URI;

/**
 * The settings a cloud wallet archive carries for the tools, in its {@code dbtools.properties}: the service alias
 * to connect to by default ({@code serviceAlias}) and the HTTPS proxy to reach it through ({@code httpsProxy}).
 */
public final class DatabaseToolsProperties {
    private final String serviceAlias;
    private final URI httpsProxy;

    DatabaseToolsProperties(String serviceAlias, URI httpsProxy) {
        this.serviceAlias = serviceAlias;
        this.httpsProxy = httpsProxy;
    }

    public String serviceAlias() {
        return serviceAlias;
    }

    public URI httpsProxy() {
        return httpsProxy;
    }

    public Builder modify() {
        return new Builder(this);
    }

    public static final class Builder {
        private final String serviceAlias;
        private URI httpsProxy;

        private Builder(DatabaseToolsProperties from) {
            serviceAlias = from.serviceAlias;
            httpsProxy = from.httpsProxy;
        }

        public Builder httpsProxy(URI proxy) {
            httpsProxy = proxy;
            return this;
        }

        public DatabaseToolsProperties build() {
            return new DatabaseToolsProperties(serviceAlias, httpsProxy);
        }
    }
}
