/*
 * Describes one candidate primary key column by table, column, type and nullability. It also
 * carries a top dimension member value and flags for how it was identified.
 */
package oracle.analysis.relational;

public class PK {
    public boolean PKColumnNullAble;
    public String PKColumnType;
    public String PKColumnName;
    public String PKTableName;
    public String PKSchema;
    public String PKessbaseTopDimensionMemberName;
    public boolean idByPLSQL = false;
    public boolean idByBloom = false;
    public boolean idByConstraint = false;

    public PK() {
    };

    public PK(String tableName, String columnName) {
        this.PKColumnName = columnName;
        this.PKTableName = tableName;
    }

    public PK(String tableName, String columnName, String essbaseToAVExportTopValue, SchemaBrowseData data) {
        this(tableName, columnName);

        String columnNames[] = data.columnNames.get(tableName);
        String columnTypes[] = data.columnTypes.get(tableName);
        boolean columnNullAbles[] = data.columnNullAbles.get(tableName);

        int id;
        // The search starts at index 1, so slot 0 of the column arrays is never compared. If no
        // name matches, the type, nullability and top member value keep their defaults.
        for (id = 1; id < columnNames.length; ++id) {
            if (columnName.equals(columnNames[id])) {
                this.PKColumnType = columnTypes[id];
                this.PKColumnNullAble = columnNullAbles[id];
                this.PKessbaseTopDimensionMemberName = essbaseToAVExportTopValue;
            }
        }
    }

    @Override
    public String toString() {
        // The trailing letters S, B and C show which identification flags are set.
        return "PK [PKColumnName=" + PKColumnName + ", PKTableName=" + PKTableName + " "
                + (idByPLSQL ? "S" : "") + (idByBloom ? "B" : "") + (idByConstraint ? "C" : "")
                + "]";
    }

}
