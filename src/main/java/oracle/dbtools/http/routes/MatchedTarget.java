package oracle.dbtools.http.routes;

/**
 * The target mapped to the route pattern a path matched.
 */
public final class MatchedTarget<T> {
    private final T target;

    public MatchedTarget(final T target) {
        this.target = target;
    }

    public T target() {
        return target;
    }
}
