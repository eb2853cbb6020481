/*
 * Describes a configuration key with an immutable value that only its Builder makes. setting()
 * starts an empty builder, and the shorthand overloads fill in the default and description and
 * build at once. modify() copies every property into a new builder, so a variant can be derived
 * while the original stays unchanged.
 */
package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Declares a configuration key (through the {@code @Named} static field that holds it): its default value,
 * description, whether it is secret and whether it is global rather than set per pool.
 */
public final class ConfigurationSetting {
    private final Object defaultValue;
    private final Translatable description;
    private final boolean secure;
    private final boolean global;

    private ConfigurationSetting(Builder builder) {
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.secure = builder.secure;
        this.global = builder.global;
    }

    public static Builder setting() {
        return new Builder();
    }

    public static <T> ConfigurationSetting setting(T defaultValue) {
        return setting().defaultValue(defaultValue).build();
    }

    public static <T> ConfigurationSetting setting(T defaultValue, Translatable description) {
        return setting().defaultValue(defaultValue).description(description).build();
    }

    /**
     * The cast only checks that the default belongs to the given enum type; it is then stored like
     * any other default.
     */
    public static <E extends Enum<E>> ConfigurationSetting setting(Class<E> type, E defaultValue) {
        return setting(type.cast(defaultValue));
    }

    /**
     * Copies all four properties, so building the result without changes gives a setting with the
     * same properties.
     */
    public Builder modify() {
        return setting().defaultValue(defaultValue).description(description).secure(secure).global(global);
    }

    /** The value when the key is not configured, or null. */
    public Object defaultValue() {
        return defaultValue;
    }

    public Translatable description() {
        return description;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isGlobal() {
        return global;
    }

    /**
     * Properties left unset stay null for the default and description, and false for secure and
     * global.
     */
    public static final class Builder {
        private Object defaultValue;
        private Translatable description;
        private boolean secure;
        private boolean global;

        private Builder() {
        }

        public Builder defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder description(Translatable description) {
            this.description = description;
            return this;
        }

        public Builder secure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder global(boolean global) {
            this.global = global;
            return this;
        }

        /**
         * Each build reads the builder's values at that moment, so later builder calls do not
         * change settings already built.
         */
        public ConfigurationSetting build() {
            return new ConfigurationSetting(this);
        }
    }
}
