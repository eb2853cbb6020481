/*
 * Names the kinds of source a reader can read, one constant each.
 */
package oracle.schema.analysis.readers;

public enum ReaderType {
    READER_CSV,
    READER_XLSX,
    READER_SMART_XLSX,
    READER_XLS,
    READER_ESSBASE,
    READER_JDBC
}
