package oracle.dbtools.app.injection;

import java.util.Map;

/** Typed reads of one result row keyed by upper-case column label. */
class RowMapper {
    private final Map<String, ?> row;

    RowMapper(Map<String, ?> row) {
        this.row = row;
    }

    /** @return the column as text, null for SQL NULL */
    String get(String column) {
        Object value = row.get(column);
        return value == null ? null : value.toString();
    }

    /** @return the column as a number, 0 for SQL NULL */
    int getInt(String column) {
        Object value = row.get(column);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
