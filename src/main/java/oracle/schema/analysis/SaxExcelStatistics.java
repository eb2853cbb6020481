package oracle.schema.analysis;

import java.util.Arrays;

import oracle.schema.analysis.readers.ReaderRow;

/**
 * Histograms over the rows read: how many rows have n filled cells, and how many start
 * (first filled cell) or end (one past the last filled cell) at each cell number.
 */
public class SaxExcelStatistics {
    private int[] rowCellCount = new int[0];
    private long[] rowCellFirst = new long[0];
    private long[] rowCellLast = new long[0];

    public void addRowStatistics(ReaderRow row) {
        int filled = 0;
        for (int i = 0; i < row.getNumberOfFields(); i++) {
            if (row.getCellBlankAsNull(i) != null) {
                filled++;
            }
        }
        if (filled >= rowCellCount.length) {
            rowCellCount = Arrays.copyOf(rowCellCount, filled + 1);
        }
        rowCellCount[filled]++;
        if (filled > 0) {
            rowCellFirst = count(rowCellFirst, row.getFirstCellNum());
            rowCellLast = count(rowCellLast, row.getLastCellNum());
        }
    }

    private static long[] count(long[] histogram, int at) {
        long[] h = at < histogram.length ? histogram : Arrays.copyOf(histogram, at + 1);
        h[at]++;
        return h;
    }

    public int[] getRowCellCountStatistics() {
        return rowCellCount;
    }

    public long[] getRowCellFirstStatistics() {
        return rowCellFirst;
    }

    public long[] getRowCellLastStatistics() {
        return rowCellLast;
    }

    /** Rows of the readers carry no cell styles, so there is no style histogram */
    public int[] getStyleStatistics() {
        return null;
    }
}
