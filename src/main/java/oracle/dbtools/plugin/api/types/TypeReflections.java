package oracle.dbtools.plugin.api.types;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

/**
 * The classes known to the container, and the values their static {@code @Named} fields declare.
 */
public final class TypeReflections implements Iterable<TypeReflection<?>> {
    private static final Comparator<TypeReflection<?>> PRIORITY = Comparator
            .<TypeReflection<?>> comparingInt(TypeReflection::ring).reversed()
            .thenComparing(Comparator.<TypeReflection<?>> comparingInt(TypeReflection::priority).reversed())
            .thenComparing(t -> t.type().getName());

    private final Map<Class<?>, TypeReflection<?>> types;

    private TypeReflections(Map<Class<?>, TypeReflection<?>> types) {
        this.types = types;
    }

    /** The given classes, each registered as its {@code @Provides} says (bare when it has none). */
    public static TypeReflections of(Iterable<Class<?>> classes) {
        Map<Class<?>, TypeReflection<?>> types = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            types.computeIfAbsent(type, TypeReflection::new);
        }
        return new TypeReflections(types);
    }

    /** These classes and the other's, one reflection per class. */
    public TypeReflections with(TypeReflections other) {
        Map<Class<?>, TypeReflection<?>> merged = new LinkedHashMap<>(types);
        other.types.forEach(merged::putIfAbsent);
        return new TypeReflections(merged);
    }

    /** The classes registered under the qualifier's type (and named by it, when it has a name), by priority. */
    @SuppressWarnings("unchecked")
    public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> qualifier) {
        List<TypeReflection<? extends T>> selected = new ArrayList<>();
        for (TypeReflection<?> type : types.values()) {
            Named named = type.type().getAnnotation(Named.class);
            if (type.provides(qualifier.type())
                    && (qualifier.name() == null || named != null && named.value().equals(qualifier.name()))) {
                selected.add((TypeReflection<? extends T>) type);
            }
        }
        selected.sort(PRIORITY);
        return new LinkedHashSet<>(selected);
    }

    /** The values of the private static fields of these classes. */
    public Singletons singletons() {
        return new Singletons();
    }

    @Override
    public Iterator<TypeReflection<?>> iterator() {
        return types.values().iterator();
    }

    /** The static fields of the known classes, read without creating instances of them. */
    public final class Singletons {
        /** Every static {@code @Named} field holding a {@code type}, with its name. */
        public <T> List<QualifiedInstance<T>> qualifiedInstances(Class<T> type) {
            List<QualifiedInstance<T>> found = new ArrayList<>();
            for (TypeReflection<?> reflection : types.values()) {
                for (Field field : reflection.type().getDeclaredFields()) {
                    Named named = field.getAnnotation(Named.class);
                    if (named != null && Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                        try {
                            field.setAccessible(true);
                            found.add(new QualifiedInstance<>(TypeQualifier.named(type, named.value()),
                                    type.cast(field.get(null))));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            return found;
        }
    }

    /** A value with the qualifier it is known by. */
    public static final class QualifiedInstance<T> {
        private final TypeQualifier<T> qualifier;
        private final T value;

        QualifiedInstance(TypeQualifier<T> qualifier, T value) {
            this.qualifier = qualifier;
            this.value = value;
        }

        public TypeQualifier<T> qualifier() {
            return qualifier;
        }

        public T get() {
            return value;
        }
    }
}
