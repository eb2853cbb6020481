/*
 * Prepares a Statement on a JDBC connection by rewriting its :name binds into ? markers,
 * remembering the names in text order so JDBC position i + 1 maps back to binds.get(i). Subclasses
 * choose how the rewritten SQL is prepared, and bindValues then sets each non-OUT position from a
 * map keyed by name, taking type and access from the declared parameters. Undeclared names count
 * as IN Strings. A name used twice in the text appears twice in binds and is set at both
 * positions.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;

/**
 * The common part of {@link BindableQuery} and {@link BindableCall}: the <code>:name</code> binds are read from
 * the SQL text (the declared parameters only give their types and access) and replaced by positional markers.
 */
public abstract class BindableStatement<S extends PreparedStatement> implements AutoCloseable {
    final Connection conn;
    final Statement stmt;
    /**
     * Bind names in text order, duplicates included; entry i is JDBC parameter i + 1.
     */
    final List<String> binds = new ArrayList<>();
    final S ps;

    BindableStatement(final Connection conn, final Statement stmt) throws SQLException {
        this.conn = conn;
        this.stmt = stmt;
        // positional fills binds before prepare runs. prepare is called from this constructor, so
        // an override runs before the subclass's own fields are set and may use only its
        // arguments.
        this.ps = prepare(conn, positional(stmt.sql(), binds));
    }

    abstract S prepare(Connection conn, String sql) throws SQLException;

    /**
     * Binds the IN values of every bind in the SQL text; a bind missing from <em>values</em> is bound to null.
     */
    void bindValues(final Map<String, ?> values) throws SQLException {
        // A null map binds every non-OUT position to null.
        final Map<String, ?> given = values == null ? Collections.emptyMap() : values;
        for (int i = 0; i < binds.size(); ++i) {
            final String name = binds.get(i);
            // INOUT positions are set here as well; only OUT positions are skipped.
            if (access(name) != ParameterAccess.OUT) {
                set(i + 1, type(name), given.get(name));
            }
        }
    }

    private void set(final int index, final Class<?> declared, final Object value) throws SQLException {
        if (value == null) {
            ps.setObject(index, null);
        } else if (value instanceof Reader) {
            ps.setClob(index, (Reader) value);
        } else if (value instanceof String[]) {
            ps.setArray(index, conn.createArrayOf("VARCHAR", (String[]) value));
        } else if (value instanceof Number && !(value instanceof BigDecimal) && BigDecimal.class.equals(declared)) {
            ps.setBigDecimal(index, new BigDecimal(value.toString()));
        } else {
            ps.setObject(index, value);
        }
    }

    Class<?> type(final String name) {
        final Statement.Parameter parameter = stmt.parameters().get(name);
        // Undeclared binds default to String, which sqlType maps to VARCHAR.
        return parameter == null ? String.class : parameter.type();
    }

    ParameterAccess access(final String name) {
        final Statement.Parameter parameter = stmt.parameters().get(name);
        return parameter == null ? ParameterAccess.IN : parameter.access();
    }

    /**
     * Gives the JDBC type used to register OUT parameters: Integer gives NUMERIC, String[] gives
     * ARRAY, anything unmatched gives VARCHAR.
     */
    static int sqlType(final Class<?> type) {
        if (Number.class.isAssignableFrom(type)) {
            return Types.NUMERIC;
        }
        if (Reader.class.isAssignableFrom(type)) {
            return Types.CLOB;
        }
        if (type.isArray()) {
            return Types.ARRAY;
        }
        return Types.VARCHAR;
    }

    @Override
    public void close() throws SQLException {
        ps.close();
    }

    /**
     * Replaces each <code>:name</code> bind of <em>sql</em> with <code>?</code>, adding its name to <em>names</em>.
     * Quoted text, quoted identifiers, comments and the PL/SQL assignment <code>:=</code> are left as they are.
     */
    public static String positional(final String sql, final Collection<String> names) {
        final StringBuilder out = new StringBuilder(sql.length());
        final int length = sql.length();
        int i = 0;
        while (i < length) {
            final char c = sql.charAt(i);
            int end = i + 1;
            // A quote skips to its matching quote, so the colon in 'a:b' is copied unchanged; an
            // unclosed quote takes the rest of the text.
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? length : end + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? length : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? length : end + 2;
            } else if (c == ':' && i + 1 < length && Character.isLetter(sql.charAt(i + 1))) {
                while (end < length && isNamePart(sql.charAt(end))) {
                    ++end;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return out.toString();
    }

    private static boolean isNamePart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }
}
