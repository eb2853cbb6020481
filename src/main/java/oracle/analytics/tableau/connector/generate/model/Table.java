package oracle.analytics.tableau.connector.generate.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A view made for the analytic view (a star view of one dimension, or the fact view), with its
 * columns and the drill paths of its hierarchies.
 */
public class Table {
    private String tableAlias;
    private String viewName;
    private final String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    private final List<ColumnMetadata> columns = new ArrayList<>();
    private final Map<String, ArrayList<String>> drills = new LinkedHashMap<>();

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /** The object id of the view in the data source */
    public String getViewGUID() {
        return viewName + "_" + guid;
    }

    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    public ColumnMetadata getColumn(String name) {
        for (ColumnMetadata column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    /** Adds attr to the drill path of hierarchy hier */
    public void setDrill(String hier, String attr) {
        drills.computeIfAbsent(hier, h -> new ArrayList<>()).add(attr);
    }

    public Map<String, ArrayList<String>> getDrills() {
        return drills;
    }

    @Override
    public String toString() {
        return "Table [tableAlias=" + tableAlias + ", viewName=" + viewName + "]";
    }
}
