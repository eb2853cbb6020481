package oracle.dbtools.raptor.datatypes.metadata;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * An argument of a program signature: its name (null for a function's return value), mode and type.
 */
public final class ArgMetadata {
    private final String name;
    private final BindingMode mode;
    private final TypeMetadata type;

    ArgMetadata(final String name, final BindingMode mode, final TypeMetadata type) {
        this.name = name;
        this.mode = mode;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public BindingMode getMode() {
        return mode;
    }

    public TypeMetadata getTypeMetadata() {
        return type;
    }
}
