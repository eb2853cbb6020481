package oracle.schema.analysis.readers;

/**
 * One cell of a row read from a tabular source.
 */
public class ReaderCell {
    public enum ERCellType {
        STRING, NUMERIC, BOOLEAN
    }

    public ERCellType type = ERCellType.STRING;
    private final String value;

    /**
     * @param value  the text of the cell
     * @param column its column number (the row's position decides where the cell sits)
     * @param merged whether the cell lies in a merged region (regions come from the sheet)
     */
    public ReaderCell(String value, int column, boolean merged) {
        this(null, value, column, merged);
    }

    /** As above; source is the sheet cell the value was read from, if any */
    public ReaderCell(Object source, String value, int column, boolean merged) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
