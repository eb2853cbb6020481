package oracle.dbtools.common.ucp;

import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Names the database a pool connects to, by its JDBC URL; wallets key database passwords by it and
 * the user.
 */
public final class DatabaseSpecifier {
    private final String url;

    private DatabaseSpecifier(String url) {
        this.url = url;
    }

    /** The database of the pool's settings, or null when the settings do not name one fully. */
    public static DatabaseSpecifier from(Configuration conf) {
        String url = conf == null ? null : new DatabaseURLs().getURL(conf);
        return url == null ? null : new DatabaseSpecifier(url);
    }

    public static DatabaseSpecifier from(String specifier) {
        return specifier == null ? null : new DatabaseSpecifier(specifier);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DatabaseSpecifier && url.equals(((DatabaseSpecifier) obj).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
