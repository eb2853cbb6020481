package oracle.dbtools.raptor.datatypes;

/**
 * The type of a program argument as the dictionary describes it: its data type and, for a user-defined type, its
 * owner and name.
 */
public final class TypeMetadata {
    private final String dataType;
    private final String typeOwner;
    private final String typeName;

    public TypeMetadata(final String dataType, final String typeOwner, final String typeName) {
        this.dataType = dataType;
        this.typeOwner = typeOwner;
        this.typeName = typeName;
    }

    public String get_data_type() {
        return dataType;
    }

    public String get_type_owner() {
        return typeOwner;
    }

    public String get_type_name() {
        return typeName;
    }
}
