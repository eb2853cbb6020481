/*
 * Builds five metadata cache settings once, when the injected Configuration is supplied, and
 * exposes them through getters. Each starts from a fixed default and is overlaid with the entries
 * under its own "cache.metadata.*" prefix. The modules and privileges caches also take the shared
 * "cache.metadata.enabled" and "cache.metadata.timeout" keys, applied after their prefix entries.
 * The validation, host and overrides caches are switched on with enabled(true) after their prefix
 * entries are read.
 */
package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.dbtools.cache.CacheConfiguration.Builder;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Central source for the cache related configurations
 */
@Provides
public class CacheConfigurations {

    @Inject
    public CacheConfigurations(Configuration conf) {
        // Modules and privileges go through configuration(), so the shared enabled and timeout
        // keys are set on the builder after the per-cache prefix entries.
        resourceModules = configuration(DEFAULT_MODULES_CONF, conf, RESOURCE_MODULES);
        privileges = configuration(DEFAULT_PRIVILEGES_CONF, conf, PRIVILEGES);
        // enabled(true) is the last call before build(), so it replaces the false from the default
        // and any enabled value set from the prefix entries.
        validation = DEFAULT_VALIDATION_CONF.modify().conf(conf, VALIDATION).enabled(true).build();
        host = DEFAULT_HOST_VALIDATION_BUILDER.modify().conf(conf, HOST).enabled(true).build();
        schemaPropertyOverrides = DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER
                .modify().conf(conf, OVERRIDES).enabled(true).build();
    }

    private CacheConfiguration configuration(CacheConfiguration existing,
            Configuration conf, String prefix) {
        // modify() starts a builder from the default; conf() then applies the entries under the
        // given prefix.
        Builder builder = existing.modify().conf(conf, prefix);
        // A null result leaves the enabled flag as the default and prefix entries set it.
        Boolean enabled = PrimitiveTypes.valueOf(conf.get(_METADATA_CACHE_ENABLED), Boolean.class);
        if (enabled != null) {
            builder.enabled(enabled);
        }
        // When set, the shared timeout becomes expireAfterWrite for this cache, after any prefix
        // value.
        String timeout = conf.get(_METADATA_CACHE_TIMEOUT);
        if (timeout != null) {
            builder.expireAfterWrite(TimeDuration.parse(timeout));
        }
        return builder.build();

    }

    public CacheConfiguration privileges() {
        return privileges;
    }

    public CacheConfiguration resourceModules() {
        return resourceModules;
    }

    public CacheConfiguration schemaPropertyOverrides() {
        return schemaPropertyOverrides;
    }

    public CacheConfiguration validation() {
        return validation;
    }

    public CacheConfiguration host() { return host; }

    private final CacheConfiguration privileges;
    private final CacheConfiguration resourceModules;
    private final CacheConfiguration validation;
    private final CacheConfiguration host;


    private final CacheConfiguration schemaPropertyOverrides;

//<editor-fold defaultstate="collapsed" desc="FIELDS">
    private static final CacheConfiguration DEFAULT_MODULES_CONF = new Builder()
            .initialCapacity(100)
            .enabled(false)
            .maximumSize(2500)
            .expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
            .build();

    /**
     * Privileges default: disabled, initial capacity 50, at most 1000 entries, entries expire 30
     * seconds after being written.
     */
    private static final CacheConfiguration DEFAULT_PRIVILEGES_CONF = new Builder()
            .initialCapacity(50)
            .enabled(false)
            .maximumSize(1000)
            .expireAfterWrite(new TimeDuration(30, TimeUnit.SECONDS))
            .build();
    /**
     * Validation default expires entries after 30 minutes; its enabled(false) is replaced by the
     * constructor.
     */
    private static final CacheConfiguration DEFAULT_VALIDATION_CONF = new Builder()
            .initialCapacity(10)
            .maximumSize(1000)
            .enabled(false)
            .expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
            .build();
    private static final CacheConfiguration DEFAULT_HOST_VALIDATION_BUILDER = new Builder()
            .initialCapacity(10)
            .maximumSize(1000)
            .enabled(false)
            .expireAfterWrite(new TimeDuration(30, TimeUnit.MINUTES))
            .build();
  /**
   * The only default built with enabled(true): at most 10000 entries, with a 10 minute expiry.
   */
  private static final CacheConfiguration DEFAULT_SCHEMA_PROPERTY_OVERRIDES_BUILDER = new Builder()
            .initialCapacity(10)
            .maximumSize(10000)
            .enabled(true)
            .expireAfterWrite(new TimeDuration(10, TimeUnit.MINUTES))
            .build();

    /**
     * Per-cache prefixes passed to conf() on each builder.
     */
    private static final String OVERRIDES = "cache.metadata.overrides";
    private static final String PRIVILEGES = "cache.metadata.privileges";
    private static final String RESOURCE_MODULES = "cache.metadata.modules";
    private static final String VALIDATION = "cache.metadata.validation";
    private static final String HOST = "cache.metadata.host";
    /**
     * Base for the shared keys, which become "cache.metadata.enabled" and
     * "cache.metadata.timeout".
     */
    private static final String _CACHE = "cache.metadata.";
//</editor-fold>

    private static final String _METADATA_CACHE_ENABLED = _CACHE + "enabled";
    private static final String _METADATA_CACHE_TIMEOUT = _CACHE + "timeout";

}
