/*
 * Immutable holder for one column's JDBC metadata and its alias in the data source. Only some
 * fields have getters. Equality and hashing depend only on the owning Table instance and the
 * column name, so two records for the same column of the same view count as one.
 */
package oracle.analytics.tableau.connector.generate.model;

import java.util.Objects;

/**
 * A column of a view as the JDBC metadata describes it, with its alias in the data source.
 */
public class ColumnMetadata {
    private final Table table;
    private final String columnName;
    private final String columnAlias;
    private final int dataType;
    private final String typeName;
    private final int columnSize;
    private final int decimalDigits;
    private final int radix;
    /**
     * Compared with "NO", ignoring case, to decide whether the column can hold nulls.
     */
    private final String nullable;
    private final int charLength;
    private final Short sourceType;
    /**
     * Written out as the column's ordinal in its metadata record.
     */
    private final int ordinal;

    public ColumnMetadata(Table table, String columnName, String columnAlias, int dataType, String typeName,
            int columnSize, int decimalDigits, int radix, String nullable, int charLength, Short sourceType,
            int ordinal) {
        this.table = table;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.typeName = typeName;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.radix = radix;
        this.nullable = nullable;
        this.charLength = charLength;
        this.sourceType = sourceType;
        this.ordinal = ordinal;
    }

    public Table getTable() {
        return table;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    /** The {@link java.sql.Types} code */
    public int getDataType() {
        return dataType;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public String getNullable() {
        return nullable;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** One column per view and name */
    @Override
    public boolean equals(Object obj) {
        // The name comparison is case-sensitive, so "ID" and "id" in one view are unequal, even
        // though Table.getColumn matches them ignoring case.
        return obj instanceof ColumnMetadata && ((ColumnMetadata) obj).table == table
                && Objects.equals(((ColumnMetadata) obj).columnName, columnName);
    }

    @Override
    public int hashCode() {
        // Hashes the Table's identity to agree with the == test in equals, so equal objects hash
        // alike.
        return Objects.hash(System.identityHashCode(table), columnName);
    }
}
