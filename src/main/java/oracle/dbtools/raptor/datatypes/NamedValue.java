package oracle.dbtools.raptor.datatypes;

/**
 * A value with the name it is known by (null when it has none).
 */
public final class NamedValue<T> {
    private final String name;
    private final T value;

    public NamedValue(final String name, final T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
