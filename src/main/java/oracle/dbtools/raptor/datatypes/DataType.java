package oracle.dbtools.raptor.datatypes;

/**
 * A database data type, by name, with its JDBC type code; a type with no JDBC code can not be bound.
 */
public class DataType {
    private final String name;
    private final Integer sqlType;

    public DataType(String name, Integer sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String name() {
        return name;
    }

    /** The {@link java.sql.Types} code values of this type are bound as, null when none. */
    public Integer sqlType() {
        return sqlType;
    }

    public boolean isSupported() {
        return sqlType != null;
    }
}
