package oracle.dbtools.conf;

import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The configuration in force for a scope, built up in layers: each override wins over what it overrides.
 */
public final class ConfigurationSettings {
    private final Configuration conf;

    public ConfigurationSettings(Configuration conf) {
        this.conf = conf;
    }

    /** These settings with the keys of {@code over} replacing theirs. */
    public ConfigurationSettings override(Configuration over) {
        Configuration under = conf;
        return new ConfigurationSettings(new Configuration() {
            @Override
            public String get(String key) {
                String value = over.get(key);
                return value == null ? under.get(key) : value;
            }

            @Override
            public String getPassword(String key) {
                String value = over.getPassword(key);
                return value == null ? under.getPassword(key) : value;
            }

            @Override
            public Set<String> keys() {
                Set<String> keys = new TreeSet<>(under.keys());
                keys.addAll(over.keys());
                return keys;
            }
        });
    }

    /** Binds the {@link Configuration} and these settings in the scope being built. */
    public void inject(Services.Builder services) {
        services.set(Configuration.class, conf);
        services.set(ConfigurationSettings.class, this);
    }
}
