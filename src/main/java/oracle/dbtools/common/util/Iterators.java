/*
 * Builds lazy iterator views: transform maps each source item when it is asked for, and select
 * filters, looking one item ahead so hasNext can answer. Both wrap the source without copying it
 * and keep Iterator's default remove, which throws UnsupportedOperationException.
 */
package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Helpers over {@link Iterator}s.
 */
public final class Iterators {
    private Iterators() {
    }

    public static <T> Iterator<T> iterator(T[] items) {
        return items == null ? Collections.<T>emptyIterator() : Arrays.asList(items).iterator();
    }

    /** The items of {@code source}, each passed through {@code transform}. */
    public static <A, B> Iterator<B> transform(Iterator<A> source, Transform<? super A, ? extends B> transform) {
        return new Iterator<B>() {
            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public B next() {
                return transform.apply(source.next());
            }
        };
    }

    /** The items of {@code source} that {@code selector} accepts. */
    public static <T> Iterator<T> select(Iterator<T> source, Selector<? super T> selector) {
        return new Iterator<T>() {
            private T next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                // Pulls items until one is accepted or the source runs out; a null from the
                // selector counts as rejection, and further hasNext calls consume nothing once an
                // item is ready.
                while (!ready && source.hasNext()) {
                    T candidate = source.next();
                    if (Boolean.TRUE.equals(selector.apply(candidate))) {
                        next = candidate;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Clearing ready makes the next hasNext fetch a fresh item instead of handing this
                // one out again.
                ready = false;
                return next;
            }
        };
    }
}
