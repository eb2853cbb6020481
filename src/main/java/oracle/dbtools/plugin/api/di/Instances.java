/*
 * Holds at most one instance per class in a read-only map built through a Builder; modify copies
 * the entries into a new builder so a changed set can be built.
 */
package oracle.dbtools.plugin.api.di;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A fixed set of instances, one per type, handed to the container to be injected.
 */
public final class Instances {
    private final Map<Class<?>, Object> values;

    private Instances(Map<Class<?>, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static Builder builder() {
        return new Builder(new LinkedHashMap<>());
    }

    public Builder modify() {
        return new Builder(new LinkedHashMap<>(values));
    }

    public <T> Optional<T> select(Class<T> type) {
        // Looks up by the exact class key only; a class with no entry gives an empty Optional.
        return Optional.ofNullable(type.cast(values.get(type)));
    }

    /** Every type with its instance. */
    public Map<Class<?>, Object> asMap() {
        return values;
    }

    public static final class Builder {
        private final Map<Class<?>, Object> values;

        private Builder(Map<Class<?>, Object> values) {
            this.values = values;
        }

        /**
         * The cast rejects a value not of the type with ClassCastException; setting a type again
         * replaces its instance.
         */
        public <T> Builder set(Class<T> type, T value) {
            values.put(type, type.cast(value));
            return this;
        }

        public Instances build() {
            return new Instances(values);
        }
    }
}
