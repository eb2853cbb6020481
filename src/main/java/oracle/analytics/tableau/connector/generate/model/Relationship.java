package oracle.analytics.tableau.connector.generate.model;

/**
 * An equality between a column of one view and a column of another, the views named by their ids.
 */
public class Relationship {
    private final String firstColumn;
    private final String firstTable;
    private final String secondColumn;
    private final String secondTable;

    public Relationship(String firstColumn, String firstTable, String secondColumn, String secondTable) {
        this.firstColumn = firstColumn;
        this.firstTable = firstTable;
        this.secondColumn = secondColumn;
        this.secondTable = secondTable;
    }

    public String getFirstColumn() {
        return firstColumn;
    }

    public String getFirstTable() {
        return firstTable;
    }

    public String getSecondColumn() {
        return secondColumn;
    }

    public String getSecondTable() {
        return secondTable;
    }
}
