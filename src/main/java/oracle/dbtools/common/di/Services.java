package oracle.dbtools.common.di;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A scope of the dependency-injection container: the application scope that the start builds, or a request
 * scope made from it through {@link #modify()}. A type resolves to the values bound in this scope and the scopes
 * it was made from, else to one instance of each of its providers (created in this scope), in priority order. A
 * {@code @Named} value that is not bound is read from the scope's {@link Configuration}, typed, falling back to
 * the default that its {@link ConfigurationSetting} declares.
 */
public final class Services implements InstanceLocator {
    private final Services parent;
    private final TypeReflections types;
    private final Map<TypeQualifier<?>, List<Object>> values;
    private final Set<TypeQualifier<?>> replaced;
    private final Set<Class<?>> ignored;
    private Map<String, ConfigurationSetting> settings;

    private Services(Services parent, TypeReflections types, Builder builder) {
        this.parent = parent;
        this.types = types;
        this.values = builder.values;
        this.replaced = builder.replaced;
        this.ignored = builder.ignored;
    }

    /** Starts the application scope over the given types. */
    public static Builder builder(TypeReflections types) {
        return new Builder(null, types);
    }

    /** Starts a scope made from this one. */
    public Builder modify() {
        return new Builder(this, types);
    }

    /** The first instance of {@code type}, or null when nothing provides it. */
    public <T> T acquire(Class<T> type) {
        for (T value : select(type)) {
            return value;
        }
        return null;
    }

    @Override
    public <T> Iterable<T> select(Class<T> type) {
        if (type == Services.class || type == InstanceLocator.class) {
            return Collections.singletonList(type.cast(this));
        }
        if (type == TypeReflections.class) {
            return Collections.singletonList(type.cast(types));
        }
        List<T> found = new ArrayList<>();
        if (bound(TypeQualifier.provides(type), found)) {
            for (TypeReflection<? extends T> provider : types.selectType(TypeQualifier.provides(type))) {
                if (!Modifier.isAbstract(provider.type().getModifiers())) {
                    found.add(provider.instantiator().load(this));
                }
            }
        }
        return found;
    }

    @Override
    public <T> Iterable<T> select(TypeQualifier<T> qualifier) {
        if (qualifier.name() == null) {
            return select(qualifier.type());
        }
        List<T> found = new ArrayList<>();
        if (bound(qualifier, found)) {
            T value = setting(qualifier.type(), qualifier.name());
            if (value != null) {
                found.add(value);
            }
        }
        return found;
    }

    /** Adds the values bound to the qualifier, nearest scope first; whether its providers may follow. */
    private <T> boolean bound(TypeQualifier<T> qualifier, List<T> found) {
        for (Services scope = this; scope != null; scope = scope.parent) {
            if (scope.ignored.contains(qualifier.type())) {
                return false;
            }
            for (Object value : scope.values.getOrDefault(qualifier, Collections.emptyList())) {
                found.add(qualifier.type().cast(value));
            }
            if (scope.replaced.contains(qualifier)) {
                return false;
            }
        }
        return true;
    }

    private <T> T setting(Class<T> type, String name) {
        Configuration conf = type == Configuration.class ? null : acquire(Configuration.class);
        String text = conf == null ? null : conf.get(name);
        if (text != null) {
            T converted = convert(text, type);
            if (converted != null) {
                return converted;
            }
        }
        ConfigurationSetting setting = settings().get(name);
        Object value = setting == null ? null : setting.defaultValue();
        return value == null || type.isInstance(value) ? type.cast(value) : convert(String.valueOf(value), type);
    }

    private static <T> T convert(String text, Class<T> type) {
        if (type == TimeDuration.class) {
            return type.cast(TimeDuration.parse(text));
        }
        if (type == Path.class) {
            return type.cast(Paths.get(text));
        }
        try {
            return PrimitiveTypes.valueOf(text, type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The settings the known types declare, read once for the application scope. */
    private synchronized Map<String, ConfigurationSetting> settings() {
        if (parent != null) {
            return parent.settings();
        }
        if (settings == null) {
            settings = new HashMap<>();
            for (TypeReflections.QualifiedInstance<ConfigurationSetting> setting : types.singletons()
                    .qualifiedInstances(ConfigurationSetting.class)) {
                settings.putIfAbsent(setting.qualifier().name(), setting.get());
            }
        }
        return settings;
    }

    public static final class Builder {
        private final Services parent;
        private final TypeReflections types;
        private final Map<TypeQualifier<?>, List<Object>> values = new LinkedHashMap<>();
        private final Set<TypeQualifier<?>> replaced = new HashSet<>();
        private final Set<Class<?>> ignored = new HashSet<>();

        private Builder(Services parent, TypeReflections types) {
            this.parent = parent;
            this.types = types;
        }

        /** Binds {@code type} to this value alone in the new scope. */
        public <T> Builder set(Class<T> type, T value) {
            return set(TypeQualifier.provides(type), value);
        }

        public <T> Builder set(TypeQualifier<T> qualifier, T value) {
            List<Object> bound = new ArrayList<>();
            bound.add(qualifier.type().cast(value));
            values.put(qualifier, bound);
            replaced.add(qualifier);
            ignored.remove(qualifier.type());
            return this;
        }

        /** Adds a value to those of {@code type}. */
        public <T> Builder add(Class<T> type, T value) {
            values.computeIfAbsent(TypeQualifier.provides(type), k -> new ArrayList<>()).add(type.cast(value));
            ignored.remove(type);
            return this;
        }

        /** Makes {@code type} resolve to nothing in the new scope. */
        public Builder ignore(Class<?> type) {
            values.keySet().removeIf(qualifier -> qualifier.type() == type);
            replaced.removeIf(qualifier -> qualifier.type() == type);
            ignored.add(type);
            return this;
        }

        public Services build() {
            return new Services(parent, types, this);
        }
    }
}
