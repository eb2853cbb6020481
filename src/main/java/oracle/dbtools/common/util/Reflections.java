package oracle.dbtools.common.util;

import oracle.dbtools.common.functions.Exceptions;

/**
 * Loading and instantiating classes by name, failing unchecked.
 */
public final class Reflections {
    private Reflections() {
    }

    public static Class<?> clazz(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw Exceptions.asUncheckedException(e);
        }
    }

    /** A new instance made by the public no-argument constructor. */
    public static <T> T newInstance(Class<T> type) {
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw Exceptions.asUncheckedException(e);
        }
    }
}
