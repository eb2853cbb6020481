package oracle.schema.analysis.util;

import oracle.schema.analysis.readers.ReaderRow;

/**
 * Fixed-size ring of rows read ahead of the analysis.
 */
public class CircularArrayQueue {
    private final ReaderRow[] rows;
    private int start = 0;
    private int size = 0;

    public CircularArrayQueue(int capacity) {
        rows = new ReaderRow[capacity];
    }

    /** Appends a row; returns false when the ring is full */
    public boolean add(ReaderRow row) {
        if (full()) {
            return false;
        }
        rows[(start + size++) % rows.length] = row;
        return true;
    }

    public boolean full() {
        return size == rows.length;
    }

    public int size() {
        return size;
    }

    /** The row at position i from the start, null past the end */
    public ReaderRow get(int i) {
        return i < size ? rows[(start + i) % rows.length] : null;
    }

    /** The first row, still in the ring */
    public ReaderRow peekStart() {
        return get(0);
    }

    /** Drops the first row and returns the one that follows it (null when none is left) */
    public ReaderRow get() {
        if (size > 0) {
            rows[start] = null;
            start = (start + 1) % rows.length;
            size--;
        }
        return peekStart();
    }
}
