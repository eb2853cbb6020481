package oracle.dbtools.common.immutables;

import java.util.Collection;

/**
 * A collection that cannot be changed.
 */
public interface ImmutableCollection<E> extends Collection<E> {
}
