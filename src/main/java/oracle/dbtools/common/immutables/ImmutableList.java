/*
 * Wraps a list filled through a Builder and answers reads only; add, set and remove fall to
 * AbstractList, which throws UnsupportedOperationException. Builder.build copies the collected
 * items, so one Builder can keep adding after a build without touching lists already built.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that cannot be changed.
 */
public final class ImmutableList<E> extends AbstractList<E> implements ImmutableCollection<E> {
    private final List<E> items;

    private ImmutableList(List<E> items) {
        this.items = items;
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public static final class Builder<E> {
        private final List<E> items = new ArrayList<>();

        public Builder<E> add(E item) {
            items.add(item);
            return this;
        }

        /**
         * Items are appended in iteration order, and duplicates are kept.
         */
        public Builder<E> add(Iterable<? extends E> more) {
            for (E item : more) {
                items.add(item);
            }
            return this;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        public ImmutableList<E> build() {
            return new ImmutableList<>(new ArrayList<>(items));
        }
    }
}
