/*
 * Holds, for one table, the columns the queries name. Each column is found by MiscUtil.oracleEqual
 * on its name and added only once. updateTable can later trim the columns to those the schema's
 * DBInfo reports. The columns sit in a copy-on-write list, so a reader iterating them keeps its
 * snapshot while columns are added or removed.
 */
package oracle.schema.analysis.queryanalysis;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table the queries use, with the columns they name.
 */
public class Table {
    private final String name;
    private final List<Column> columns = new CopyOnWriteArrayList<>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(String name) {
        for (Column column : columns) {
            if (MiscUtil.oracleEqual(column.getName(), name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * The query argument is not used here; a name that getColumn already matches returns the
     * existing column instead of a duplicate.
     */
    public Column addColumnIfNeeded(String name, ParseSql query) {
        Column column = getColumn(name);
        if (column == null) {
            column = new Column(name);
            columns.add(column);
        }
        return column;
    }

    /** Drops the columns that the database doesn't have in this table, when it knows the table */
    public void updateTable(String name, Schema schema, ParseSql query) {
        // The table looked up is the one named by the argument, not this table's field. With no
        // DBInfo, or a null result for that table, the columns stay as they are.
        Set<String> known = schema.getDbInfo() == null ? null : schema.getDbInfo().getColumns(schema.getName(), name);
        if (known != null) {
            // Each column name goes through MiscUtil.norm before the lookup in the known set.
            columns.removeIf(c -> !known.contains(MiscUtil.norm(c.getName())));
        }
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
