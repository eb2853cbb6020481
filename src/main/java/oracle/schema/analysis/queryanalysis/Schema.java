package oracle.schema.analysis.queryanalysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A schema the queries use: its tables, their columns and the joins between them.
 */
public class Schema {
    private final String name;
    private final List<Table> tables = new CopyOnWriteArrayList<>();
    private final Set<String> queries = new HashSet<>();
    private DBInfo dbInfo;

    public Schema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Table> getTables() {
        return tables;
    }

    public Table getTable(String name) {
        for (Table table : tables) {
            if (MiscUtil.oracleEqual(table.getName(), name)) {
                return table;
            }
        }
        return null;
    }

    /** The table, added when the database has it (or can't tell); null when it hasn't */
    public Table addTableIfNeeded(String name, ParseSql query) {
        Table table = getTable(name);
        if (table == null) {
            if (dbInfo != null && dbInfo.isValid(this.name) && dbInfo.getColumns(this.name, name) == null) {
                return null;
            }
            table = new Table(name);
            tables.add(table);
        }
        return table;
    }

    /**
     * Adds the tables, columns and joins that query uses in this schema (tables of ql, the named
     * sub-queries, are no tables); false when the query was added before.
     */
    public boolean addQueryIfNeeded(ParseSql query, boolean startQuery, HashMap<String, ParseSql> ql) {
        if (!queries.add(query.getSql())) {
            return false;
        }
        for (String[] col : query.getColumns()) {
            if (!MiscUtil.oracleEqual(col[0], name) || ql.containsKey(col[1])) {
                continue;
            }
            Table table = addTableIfNeeded(col[1], query);
            if (table == null) {
                continue;
            }
            Column column = table.addColumnIfNeeded(col[2], query);
            String field = col[0] + "." + col[1] + "." + col[2];
            for (String[] join : query.getJoins()) {
                if (join[0].equalsIgnoreCase(field)) {
                    column.addJoinField(join[1]);
                } else if (join[1].equalsIgnoreCase(field)) {
                    column.addJoinField(join[0]);
                }
            }
        }
        for (String[] t : query.getTables()) {
            if (MiscUtil.oracleEqual(t[0], name) && !ql.containsKey(t[1])) {
                addTableIfNeeded(t[1], query);
            }
        }
        return true;
    }

    public void setdbInfo(DBInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    DBInfo getDbInfo() {
        return dbInfo;
    }

    @Override
    public String toString() {
        return name + tables;
    }
}
