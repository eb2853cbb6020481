package oracle.schema.analysis.queryanalysis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A column the queries use, with the fields ({@code schema.table.column}) it is joined with.
 */
public class Column {
    private final String name;
    private final List<String> joins = new CopyOnWriteArrayList<>();
    private final List<Column> joinColumns = new CopyOnWriteArrayList<>();

    Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The fields this column is joined with */
    public List<String> getJoins() {
        return joins;
    }

    void addJoinField(String field) {
        for (String known : joins) {
            if (known.equalsIgnoreCase(field)) {
                return;
            }
        }
        joins.add(field);
    }

    /** The columns this column is joined with */
    public List<Column> getJoinColumns() {
        return joinColumns;
    }

    public void addJoinIfNeeded(Column column) {
        if (!joinColumns.contains(column)) {
            joinColumns.add(column);
        }
    }

    @Override
    public String toString() {
        return name + joins;
    }
}
