/*
 * Enumerates value categories a column can take, including empty, unknown and out-of-range.
 */
package oracle.schema.analysis;

public enum ColumnType {
    TEXT, INTEGER, FLOAT, DATE, TIME, BOOLEAN, EMPTY, UNKNOWN, OUT_OF_RANGE
}
