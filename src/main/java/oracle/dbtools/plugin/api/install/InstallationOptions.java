/*
 * Holds a read-only map from option names to their value type and description, kept in insertion
 * order. The map is filled through the Builder and copied when build is called, so later builder
 * calls leave built instances unchanged.
 */
package oracle.dbtools.plugin.api.install;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The command-line options an installation step declares, in declaration order.
 */
public class InstallationOptions {
    private final Map<String, Option> options;

    private InstallationOptions(Map<String, Option> options) {
        // build always passes a fresh copy, and the wrapper makes the map returned by getOptions
        // read-only.
        this.options = Collections.unmodifiableMap(options);
    }

    public Map<String, Option> getOptions() {
        return options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One option: its value type and its description. */
    public static class Option {
        private final Class<?> type;
        private final Translatable description;

        Option(Class<?> type, Translatable description) {
            this.type = type;
            this.description = description;
        }

        public Class<?> getType() {
            return type;
        }

        public Translatable getDescription() {
            return description;
        }
    }

    public static class Builder {
        private final Map<String, Option> options = new LinkedHashMap<>();

        public Builder option(String name, Class<?> type, Translatable description) {
            // A repeated name replaces the earlier option but keeps the place of its first put, as
            // LinkedHashMap does.
            options.put(name, new Option(type, description));
            return this;
        }

        public InstallationOptions build() {
            return new InstallationOptions(new LinkedHashMap<>(options));
        }
    }
}
