/*
 * Small helpers over Iterables; first, add and join treat a null iterable as holding nothing
 * instead of failing.
 */
package oracle.dbtools.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Helpers over {@link Iterable}s.
 */
public final class Iterables {
    private Iterables() {
    }

    @SafeVarargs
    public static <T> Iterable<T> iterable(T... items) {
        // Arrays.asList gives a fixed-size view backed by the array, so later writes to the array
        // show through.
        return Arrays.asList(items);
    }

    public static <T> Iterable<T> empty() {
        return Collections.emptyList();
    }

    /** The first item, or null when there is none. */
    public static <T> T first(Iterable<T> items) {
        if (items == null) {
            return null;
        }
        Iterator<T> iter = items.iterator();
        return iter.hasNext() ? iter.next() : null;
    }

    public static <T> Collection<T> add(Collection<T> target, Iterable<? extends T> items) {
        if (items != null) {
            for (T item : items) {
                target.add(item);
            }
        }
        return target;
    }

    /**
     * The separator is added only once the builder holds text, so leading items that print as
     * empty add none: "" and "x" joined by "," give x, not ,x.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder b = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (b.length() > 0) {
                    b.append(separator);
                }
                b.append(item);
            }
        }
        return b.toString();
    }
}
