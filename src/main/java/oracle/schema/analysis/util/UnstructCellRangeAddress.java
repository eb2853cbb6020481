/*
 * Holds a merged region as three 0-based indexes that are fixed when the object is built and then
 * only read. It keeps no last row, so only the first row of the region is recorded.
 */
package oracle.schema.analysis.util;

/**
 * A merged cell region of a sheet (0-based row and columns).
 */
public class UnstructCellRangeAddress {
    private final int firstRow;
    private final int firstColumn;
    private final int lastColumn;

    public UnstructCellRangeAddress(int firstRow, int firstColumn, int lastColumn) {
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastColumn() {
        return lastColumn;
    }
}
