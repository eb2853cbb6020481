package oracle.dbtools.plugin.api.types;

import java.util.Objects;

/**
 * Names what is asked of the container: the providers of a type, or a value of a type under a name.
 */
public final class TypeQualifier<T> {
    private final Class<T> type;
    private final String name;

    private TypeQualifier(Class<T> type, String name) {
        this.type = Objects.requireNonNull(type);
        this.name = name;
    }

    /** The providers of {@code type}. */
    public static <T> TypeQualifier<T> provides(Class<T> type) {
        return new TypeQualifier<>(type, null);
    }

    /** A value of {@code type} named {@code name}: a configuration key, a named connection or path. */
    public static <T> TypeQualifier<T> named(Class<T> type, String name) {
        return new TypeQualifier<>(type, Objects.requireNonNull(name));
    }

    public Class<T> type() {
        return type;
    }

    /** The name, or null for an unnamed qualifier. */
    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeQualifier && type == ((TypeQualifier<?>) obj).type
                && Objects.equals(name, ((TypeQualifier<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name == null ? type.getName() : type.getName() + " @Named(" + name + ")";
    }
}
