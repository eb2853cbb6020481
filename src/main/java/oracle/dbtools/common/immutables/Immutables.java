package oracle.dbtools.common.immutables;

/**
 * Entry points to the immutable collections.
 * <p>
 * The factories hand out raw builders, so that callers may write {@code maps().builder()},
 * {@code maps().<K, V>builder()} or {@code Immutables.<K, V>maps().builder()} and assign the result to
 * the builder type they need (the type arguments of the latter two forms are ignored).
 */
@SuppressWarnings("rawtypes")
public final class Immutables {
    private static final MapBuilders MAPS = new MapBuilders();
    private static final SetBuilders SETS = new SetBuilders();
    private static final ListBuilders LISTS = new ListBuilders();
    private static final MultiMapBuilders MULTI_MAPS = new MultiMapBuilders();

    private Immutables() {
    }

    public static MapBuilders maps() {
        return MAPS;
    }

    public static SetBuilders sets() {
        return SETS;
    }

    public static ListBuilders lists() {
        return LISTS;
    }

    public static MultiMapBuilders multiMaps() {
        return MULTI_MAPS;
    }

    public static final class MapBuilders {
        public ImmutableMap.Builder builder() {
            return ImmutableMap.builder();
        }
    }

    public static final class SetBuilders {
        public ImmutableSet.Builder builder() {
            return ImmutableSet.builder();
        }
    }

    public static final class ListBuilders {
        public ImmutableList.Builder builder() {
            return ImmutableList.builder();
        }

        @SafeVarargs
        public final <T> ImmutableList<T> list(T... items) {
            ImmutableList.Builder<T> b = ImmutableList.builder();
            for (T item : items) {
                b.add(item);
            }
            return b.build();
        }
    }

    public static final class MultiMapBuilders {
        public ImmutableMultiMap.Builder builder() {
            return ImmutableMultiMap.builder();
        }
    }
}
