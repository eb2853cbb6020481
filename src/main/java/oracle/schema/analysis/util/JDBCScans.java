package oracle.schema.analysis.util;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tables and their foreign key constraints read through the JDBC metadata.
 */
public class JDBCScans {

    /** The names of the tables of schema that match the LIKE pattern */
    public static ArrayList<String> getTableByPattern(String schema, DatabaseMetaData md, String pattern)
            throws SQLException {
        ArrayList<String> names = new ArrayList<>();
        try (ResultSet rs = md.getTables(null, schema, pattern, new String[] { "TABLE" })) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }

    /** The foreign keys of tables as join strings, {@code table."FK"=pktable."PK"} */
    public static ArrayList<String> getTableConstraints(String schema, DatabaseMetaData md, List<String> tables)
            throws SQLException {
        ArrayList<String> joins = new ArrayList<>();
        for (String table : tables) {
            try (ResultSet rs = md.getImportedKeys(null, schema == null ? null : schema.toUpperCase(), table)) {
                while (rs.next()) {
                    joins.add(rs.getString("FKTABLE_NAME") + "."
                            + SQLOperations.addDoubleQuoteForOracle(rs.getString("FKCOLUMN_NAME")) + "="
                            + rs.getString("PKTABLE_NAME") + "."
                            + SQLOperations.addDoubleQuoteForOracle(rs.getString("PKCOLUMN_NAME")));
                }
            }
        }
        return joins;
    }
}
