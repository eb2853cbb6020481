package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

import oracle.dbtools.common.functions.Exceptions;

/**
 * Loads a value once, on first use, and hands back that value (even null) from then on. A load that
 * fails is retried on the next call.
 */
public class AtomicLoader<T> {
    private final Callable<T> loader;
    private volatile boolean loaded;
    private T value;

    public AtomicLoader(Callable<T> loader) {
        this.loader = loader;
    }

    public T get() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    try {
                        value = loader.call();
                    } catch (Exception e) {
                        throw Exceptions.asUncheckedException(e);
                    }
                    loaded = true;
                }
            }
        }
        return value;
    }
}
