package oracle.dbtools.common.functions;

/**
 * Helpers for rethrowing checked exceptions.
 */
public final class Exceptions {
    private Exceptions() {
    }

    /** The exception itself when unchecked, else wrapped in a {@link RuntimeException}. */
    public static RuntimeException asUncheckedException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.getMessage(), t);
    }
}
