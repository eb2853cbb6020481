package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tables and columns of the schemas the queries name, read once per schema from the database.
 */
public class DBInfo {
    private final Map<String, Map<String, Set<String>>> schemas = new HashMap<>();

    /** Reads the tables and columns of schema unless they are known already */
    public synchronized void load(Connection conn, String schema) throws SQLException {
        if (conn == null || schemas.containsKey(schema)) {
            return;
        }
        Map<String, Set<String>> tables = new HashMap<>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, schema, "%", "%")) {
            while (rs.next()) {
                tables.computeIfAbsent(rs.getString("TABLE_NAME"), t -> new HashSet<>()).add(rs.getString("COLUMN_NAME"));
            }
        }
        schemas.put(schema, tables);
    }

    /** Whether the database has the schema, with tables */
    public synchronized boolean isValid(String schema) {
        Map<String, Set<String>> tables = schemas.get(MiscUtil.norm(schema));
        return tables != null && !tables.isEmpty();
    }

    /** The columns of the table, or null when it isn't known */
    synchronized Set<String> getColumns(String schema, String table) {
        Map<String, Set<String>> tables = schemas.get(MiscUtil.norm(schema));
        return tables == null ? null : tables.get(MiscUtil.norm(table));
    }
}
