package oracle.schema.analysis;

/** A word of a date column name and the date level it points to */
public class HintDatePair {
    public String name;
    public AutoCubeDateDim.DateColumnType type;

    public HintDatePair(String name, AutoCubeDateDim.DateColumnType type) {
        this.name = name;
        this.type = type;
    }
}
