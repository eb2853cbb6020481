package oracle.schema.analysis.readers;

import java.util.ArrayList;

/**
 * One row of a tabular source. Cells are indexed from 0; like a sheet row, the first cell
 * number is the index of the first filled cell and the last cell number is one past the
 * last filled cell.
 */
public class ReaderRow {
    public ReaderCell[] cells;
    private final long rowNum;

    public ReaderRow(ArrayList<ReaderCell> cells, long rowNum) {
        this.cells = cells == null ? null : cells.toArray(new ReaderCell[0]);
        this.rowNum = rowNum;
    }

    public ReaderCell getCell(int i) {
        return cells != null && i >= 0 && i < cells.length ? cells[i] : null;
    }

    /** The cell, or null when it is missing or blank */
    public ReaderCell getCellBlankAsNull(int i) {
        ReaderCell cell = getCell(i);
        return filled(cell) ? cell : null;
    }

    private static boolean filled(ReaderCell cell) {
        return cell != null && cell.getValue() != null && !cell.getValue().trim().isEmpty();
    }

    public int getFirstCellNum() {
        for (int i = 0; cells != null && i < cells.length; i++) {
            if (filled(cells[i])) {
                return i;
            }
        }
        return -1;
    }

    public int getLastCellNum() {
        for (int i = cells == null ? -1 : cells.length - 1; i >= 0; i--) {
            if (filled(cells[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    public long getRowNum() {
        return rowNum;
    }

    public boolean isEmpty() {
        return getFirstCellNum() < 0;
    }

    /** Number of cells in the row */
    public int getNumberOfFields() {
        return cells == null ? 0 : cells.length;
    }

    /** Width of the filled part of the row, from its first to its last filled cell */
    public int getNumberOfHeaderFields() {
        return isEmpty() ? 0 : getLastCellNum() - getFirstCellNum();
    }
}
