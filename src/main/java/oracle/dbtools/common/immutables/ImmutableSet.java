/*
 * Keeps a LinkedHashSet filled through a Builder and answers reads only; iteration goes through an
 * unmodifiable view, so its iterator's remove throws, and add is left to AbstractSet, which throws
 * UnsupportedOperationException. An item added twice to the Builder is held once, at its first
 * position, and build copies the set so the Builder stays usable.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot be changed; it iterates in insertion order.
 */
public final class ImmutableSet<E> extends AbstractSet<E> implements ImmutableCollection<E> {
    private final Set<E> items;

    private ImmutableSet(Set<E> items) {
        this.items = items;
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableSet(items).iterator();
    }

    @Override
    public boolean contains(Object item) {
        // Membership is answered by the hash set directly, not by AbstractCollection's scan of the
        // iterator.
        return items.contains(item);
    }

    @Override
    public int size() {
        return items.size();
    }

    public static final class Builder<E> {
        private final Set<E> items = new LinkedHashSet<>();

        public Builder<E> add(E item) {
            items.add(item);
            return this;
        }

        public Builder<E> add(Iterable<? extends E> more) {
            for (E item : more) {
                items.add(item);
            }
            return this;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public ImmutableSet<E> build() {
            return new ImmutableSet<>(new LinkedHashSet<>(items));
        }
    }
}
