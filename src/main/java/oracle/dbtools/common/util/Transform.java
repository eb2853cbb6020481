package oracle.dbtools.common.util;

/**
 * Turns an {@code A} into a {@code B}.
 */
public interface Transform<A, B> {
    B apply(A item);
}
