package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType;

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
}
