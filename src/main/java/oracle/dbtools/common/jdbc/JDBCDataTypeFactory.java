package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * The data types of database type names, as values of them are bound.
 */
public final class JDBCDataTypeFactory {
    private static final JDBCDataTypeFactory INSTANCE = new JDBCDataTypeFactory();
    private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("VARCHAR2", Types.VARCHAR),
        Map.entry("VARCHAR", Types.VARCHAR), Map.entry("NVARCHAR2", Types.NVARCHAR), Map.entry("CHAR", Types.CHAR),
        Map.entry("NCHAR", Types.NCHAR), Map.entry("NUMBER", Types.NUMERIC), Map.entry("INTEGER", Types.INTEGER),
        Map.entry("PLS_INTEGER", Types.INTEGER), Map.entry("BINARY_INTEGER", Types.INTEGER), Map.entry("FLOAT", Types.FLOAT),
        Map.entry("BINARY_FLOAT", Types.REAL), Map.entry("BINARY_DOUBLE", Types.DOUBLE), Map.entry("DATE", Types.TIMESTAMP),
        Map.entry("TIMESTAMP", Types.TIMESTAMP), Map.entry("TIMESTAMP WITH TIME ZONE", Types.TIMESTAMP_WITH_TIMEZONE),
        Map.entry("CLOB", Types.CLOB), Map.entry("NCLOB", Types.NCLOB), Map.entry("BLOB", Types.BLOB),
        Map.entry("RAW", Types.VARBINARY), Map.entry("BOOLEAN", Types.BOOLEAN), Map.entry("ROWID", Types.ROWID));

    private JDBCDataTypeFactory() {
    }

    public static JDBCDataTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The data type named <em>typeName</em> (its length or precision ignored); a name that is no built-in type is
     * a type the binding does not support.
     */
    public DataType getDataType(Connection conn, String typeName) {
        final String name = typeName.toUpperCase(Locale.ROOT).replaceAll("\\(.*?\\)", "").trim().replaceAll("\\s+", " ");
        return new DataType(name, TYPES.get(name));
    }

    /**
     * The data type of a program argument: a cursor, a user-defined object or collection type (by owner and name),
     * or a built-in type.
     */
    public DataType getDataType(Connection conn, TypeMetadata type) {
        switch (type.get_data_type()) {
            case "REF CURSOR":
                return new CURSOR();
            case "PL/SQL BOOLEAN":
                return getDataType(conn, "BOOLEAN");
            case "OBJECT":
            case "TABLE":
            case "VARRAY":
                return userType(type.get_type_owner(), type.get_type_name(), type.get_data_type());
            default:
                return getDataType(conn, type.get_data_type());
        }
    }

    /**
     * The name of a program argument and its type.
     */
    public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argument) {
        return new NamedValue<>(argument.getName(), argument.getTypeMetadata());
    }

    /**
     * Gives a table column its data type: the user-defined type <em>owner</em>.<em>type</em> when it has a
     * <em>typecode</em> (<code>OBJECT</code> or <code>COLLECTION</code>), else the built-in type. Length, precision
     * and scale don't change how values are bound.
     */
    public void applyColumnDataType(Connection conn, JDBCTabularGeneratorMetadata.Column.Builder column, String type,
            String owner, String typecode, Integer precision, Integer scale, Integer charLength, String charUsed) {
        column.type(typecode == null ? getDataType(conn, type) : userType(owner, type, typecode));
    }

    private static DataType userType(String owner, String name, String typecode) {
        return new DataType(owner + "." + name, "OBJECT".equals(typecode) ? Types.STRUCT : Types.ARRAY);
    }
}
