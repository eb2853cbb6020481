/*
 * Wraps one class for the dependency-injection container. At construction it works out the types
 * the class is registered under, taken from the @Provides values or else from its own supertypes.
 * ring and priority read @Priority and give 0 when it is absent. instantiator returns a function
 * that builds instances reflectively, resolving each constructor parameter through an
 * InstanceLocator, and that keeps one instance for @ApplicationScoped classes.
 */
package oracle.dbtools.plugin.api.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A class known to the container: the types it provides, its priority, and how to create it.
 */
public final class TypeReflection<T> {
    private final Class<T> type;
    private final Set<Class<?>> provides;
    /**
     * Cached instance for application-scoped classes; it is read and written only inside the
     * synchronized block in instantiator.
     */
    private volatile T singleton;

    TypeReflection(Class<T> type) {
        this.type = type;
        Provides annotation = type.getAnnotation(Provides.class);
        Set<Class<?>> provided = new LinkedHashSet<>();
        // An empty @Provides value falls back to the supertype walk, just as a bare annotation or
        // no annotation does.
        if (annotation != null && annotation.value().length > 0) {
            Collections.addAll(provided, annotation.value());
        } else {
            supertypes(type, provided);
        }
        this.provides = provided;
    }

    private static void supertypes(Class<?> type, Set<Class<?>> into) {
        if (type != null && type != Object.class && into.add(type)) {
            supertypes(type.getSuperclass(), into);
            for (Class<?> face : type.getInterfaces()) {
                supertypes(face, into);
            }
        }
    }

    public Class<T> type() {
        return type;
    }

    /** Whether this class is registered under {@code other}. */
    public boolean provides(Class<?> other) {
        return provides.contains(other);
    }

    int ring() {
        Priority priority = type.getAnnotation(Priority.class);
        return priority == null ? 0 : priority.ring();
    }

    int priority() {
        Priority priority = type.getAnnotation(Priority.class);
        return priority == null ? 0 : priority.value();
    }

    /** Creates the class through its {@code @Inject} (or only) constructor; one instance if application scoped. */
    public Instantiator<T> instantiator() {
        return instances -> {
            if (!type.isAnnotationPresent(ApplicationScoped.class)) {
                return create(instances);
            }
            // Inside the lambda, this is the TypeReflection, so all its instantiators share one
            // lock and one instance; if the constructor throws, singleton stays null and the next
            // load tries again.
            synchronized (this) {
                if (singleton == null) {
                    singleton = create(instances);
                }
                return singleton;
            }
        };
    }

    private T create(InstanceLocator instances) {
        Constructor<?> constructor = constructor();
        Parameter[] parameters = constructor.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < args.length; ++i) {
            args[i] = argument(instances, parameters[i]);
        }
        try {
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            // An unchecked exception or Error thrown by the constructor is rethrown unwrapped; a
            // checked one becomes IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private Constructor<?> constructor() {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        // An @Inject constructor wins, the first one found if several have it; otherwise a lone
        // constructor is used, then a no-argument one.
        for (Constructor<?> constructor : constructors) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                return constructor;
            }
        }
        if (constructors.length == 1) {
            return constructors[0];
        }
        try {
            return type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(type.getName() + " has no @Inject constructor", e);
        }
    }

    private Object argument(InstanceLocator instances, Parameter parameter) {
        Class<?> wanted = boxed(parameter.getType());
        Iterable<?> found;
        Named named = parameter.getAnnotation(Named.class);
        // @Named comes first, so a named Iterable parameter is resolved as a single named value.
        if (named != null) {
            found = instances.select(TypeQualifier.named(wanted, named.value()));
        } else if (wanted == Iterable.class) {
            // An Iterable parameter gets the whole selection, even when it is empty, so @Optional
            // does not apply to it; for Iterable<List<X>> the raw type List is selected.
            Type element = ((ParameterizedType) parameter.getParameterizedType()).getActualTypeArguments()[0];
            return instances.select((Class<?>) (element instanceof ParameterizedType
                    ? ((ParameterizedType) element).getRawType() : element));
        } else {
            found = instances.select(wanted);
        }
        Iterator<?> values = found.iterator();
        // Only the first value found is used; with several providers it is the one the locator
        // yields first.
        if (values.hasNext()) {
            return values.next();
        }
        if (parameter.isAnnotationPresent(Optional.class)) {
            return null;
        }
        throw new IllegalStateException("Nothing provides " + (named == null ? wanted.getName()
                : TypeQualifier.named(wanted, named.value())) + " to " + type.getName());
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        // Primitive types are looked up as their wrappers, so an int parameter asks for Integer;
        // the last remaining case, byte, maps to Byte.
        return type == boolean.class ? Boolean.class : type == int.class ? Integer.class
                : type == long.class ? Long.class : type == double.class ? Double.class
                : type == float.class ? Float.class : type == short.class ? Short.class
                : type == char.class ? Character.class : Byte.class;
    }

    @Override
    public String toString() {
        return type.getName();
    }

    /** Creates an instance, taking what its constructor needs from the given instances. */
    public interface Instantiator<T> {
        T load(InstanceLocator instances);
    }
}
