/*
 * Holds the capacity, size limit, on/off switch and write expiry of one cache, and turns them into
 * a Guava CacheBuilder. Instances are immutable. Builder starts from defaults, and conf overlays
 * any settings a Configuration gives under a prefix. modify copies the current values into a new
 * Builder, so a derived configuration leaves the original unchanged.
 */
package oracle.dbtools.cache;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.CacheBuilder;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * The size and lifetime of one cache. A disabled cache keeps nothing.
 */
public final class CacheConfiguration {
    private final int initialCapacity;
    private final long maximumSize;
    private final boolean enabled;
    private final TimeDuration expireAfterWrite;

    private CacheConfiguration(Builder b) {
        this.initialCapacity = b.initialCapacity;
        this.maximumSize = b.maximumSize;
        this.enabled = b.enabled;
        this.expireAfterWrite = b.expireAfterWrite;
    }

    public Builder modify() {
        return new Builder().initialCapacity(initialCapacity).maximumSize(maximumSize).enabled(enabled)
                .expireAfterWrite(expireAfterWrite);
    }

    /** A Guava cache builder with these limits. */
    public CacheBuilder<Object, Object> cacheBuilder() {
        // A disabled cache gets maximumSize 0, which Guava treats as evicting every entry at once,
        // so nothing stays cached. Each call returns a fresh builder; Guava rejects setting
        // maximumSize or expireAfterWrite twice, so callers may add other settings but not these.
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().initialCapacity(initialCapacity)
                .maximumSize(enabled ? maximumSize : 0);
        // Without an expiry, entries stay until evicted for size.
        if (expireAfterWrite != null) {
            builder.expireAfterWrite(expireAfterWrite.convertTo(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        }
        return builder;
    }

    public boolean enabled() {
        return enabled;
    }

    public static final class Builder {
        /**
         * Defaults when nothing is configured: capacity 16, at most 1000 entries, enabled, no
         * expiry.
         */
        private int initialCapacity = 16;
        private long maximumSize = 1000;
        private boolean enabled = true;
        private TimeDuration expireAfterWrite;

        public Builder initialCapacity(int initialCapacity) {
            this.initialCapacity = initialCapacity;
            return this;
        }

        public Builder maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder expireAfterWrite(TimeDuration expireAfterWrite) {
            this.expireAfterWrite = expireAfterWrite;
            return this;
        }

        /**
         * Takes the settings {@code <prefix>.enabled}, {@code .initialCapacity}, {@code .maximumSize} and
         * {@code .expireAfterWrite} (such as 5m) that are given.
         */
        public Builder conf(Configuration conf, String prefix) {
            // Every key is optional; an absent one keeps the builder's current value, so conf can
            // be layered on modify().
            Boolean on = PrimitiveTypes.valueOf(conf.get(prefix + ".enabled"), Boolean.class);
            if (on != null) {
                enabled = on;
            }
            String initial = conf.get(prefix + ".initialCapacity");
            if (initial != null) {
                // Whitespace is trimmed, so " 500 " under prefix "cache.x" (key
                // "cache.x.initialCapacity") gives 500; non-numeric text throws
                // NumberFormatException.
                initialCapacity = Integer.parseInt(initial.trim());
            }
            String size = conf.get(prefix + ".maximumSize");
            if (size != null) {
                maximumSize = Long.parseLong(size.trim());
            }
            String expire = conf.get(prefix + ".expireAfterWrite");
            if (expire != null) {
                expireAfterWrite = TimeDuration.parse(expire);
            }
            return this;
        }

        public CacheConfiguration build() {
            return new CacheConfiguration(this);
        }
    }
}
