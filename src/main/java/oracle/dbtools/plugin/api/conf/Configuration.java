package oracle.dbtools.plugin.api.conf;

import java.util.Set;

/**
 * Settings as text, by key.
 */
public interface Configuration {
    /** The value of {@code key}, or null when it is not set. */
    String get(String key);

    /** The keys that have a value. */
    Set<String> keys();

    default String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /** The value of a secret setting; where secrets are kept apart, the implementation reads them there. */
    default String getPassword(String key) {
        return get(key);
    }
}
