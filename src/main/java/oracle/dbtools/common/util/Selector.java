package oracle.dbtools.common.util;

/**
 * Decides whether an item is selected.
 */
public interface Selector<T> {
    Boolean apply(T item);
}
