/*
 * Turns Oracle-style SQL and PL/SQL into what the container's Derby database can run, or answers
 * it directly. translate rewrites dictionary names, functions and USERENV lookups with regular
 * expressions in a fixed order, binds some values as added parameters, then moves CURSOR columns
 * into subqueries. The resulting Translation either passes on as plain text or prepares its own
 * statement and wraps its result sets. call recognises a block that OracleEmulatorBlock parses, or
 * an installer block identified by its out expressions, and returns a proxy statement that records
 * inputs and computes outputs on each execute.
 */
package oracle.dbtools.common.jdbc.ora.emulator;

import static oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.first;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleCallableStatement;

/**
 * What the emulated server answers that Derby lacks, computed from the container's Derby database: the
 * dictionary names <code>dual</code>, <code>all_users</code>/<code>dba_users</code> (the schemas),
 * <code>v$containers</code> (the containers), the views <code>user_tab_columns</code>, <code>all_tab_columns</code>,
 * <code>user_constraints</code>, <code>user_cons_columns</code> and <code>all_objects</code> (from Derby's catalog,
 * {@link #VIEWS}), the <code>USERENV</code> context, the installed version of the
 * metadata schema (<code>ords_version</code>), the functions <code>nvl</code>, <code>instr</code> and
 * <code>replace</code>, <code>CURSOR(subquery)</code> columns (a result set for each row), the installer's PL/SQL
 * blocks, told by the names their <code>? := name</code> out parameters take, and the blocks of calls to the
 * metadata schema's packages ({@link OracleEmulatorBlock}).
 */
public final class OracleEmulatorDictionary
{
    /**
     * Derby has no dual; translate swaps in its one-row SYSIBM.SYSDUMMY1 table.
     */
    private static final Pattern DUAL = Pattern.compile("(?i)\\bfrom\\s+dual\\b");
    /**
     * Group 1 is the view name without any sys. prefix; group 2 is either a following dot or an
     * alias, with optional AS, that is not a clause keyword. translate keeps all_users.x as it is,
     * turns all_users u into (SELECT ...) u, and for all_users followed by where uses the view's
     * own name as the alias.
     */
    private static final Pattern USERS = Pattern.compile("(?i)\\b(?:sys\\.)?((?:all|dba)_users)\\b(\\s*\\.|(?:\\s+as)?\\s+"
        + "(?!(?:where|on|using|join|inner|left|right|full|cross|natural|group|order|union|having|fetch|offset|for|except"
        + "|intersect|minus|connect|start|with)\\b)\\w+)?");
    /**
     * The lookbehind skips names that are already qualified, quoted or part of a longer
     * identifier, so x.all_objects stays as written while sys.all_objects becomes
     * EMULATOR.all_objects.
     */
    private static final Pattern VIEW_NAMES = Pattern
        .compile("(?i)(?<![\\w$.\"])(?:sys\\.)?(user_tab_columns|all_tab_columns|user_constraints|user_cons_columns|all_objects)\\b");
    /**
     * Both the ORDS and the ORDS_ADMIN form of the call are answered from the ORDS_VERSION table.
     */
    private static final Pattern INSTALLED_VERSION = Pattern
        .compile("(?i)\\bORDS_METADATA\\.ORDS(?:_ADMIN)?\\.INSTALLED_VERSION\\b");
    /** What is answered with values, in the order of the text: a USERENV parameter, or v$containers. */
    private static final Pattern VALUES = Pattern
        .compile("(?i)sys_context\\s*\\(\\s*'USERENV'\\s*,\\s*'(\\w+)'\\s*\\)|\\bv\\$containers\\b");
    /**
     * The lookbehind leaves qualified calls such as pkg.nvl( and longer names such as my_nvl(
     * untouched; the same holds for the two patterns below.
     */
    private static final Pattern NVL = Pattern.compile("(?i)(?<![\\w.])nvl\\s*\\(");
    private static final Pattern FUNCTION = Pattern.compile("(?i)(?<![\\w.])(instr|replace)\\s*\\(");
    private static final Pattern CURSOR = Pattern.compile("(?i)(?<![\\w.])cursor\\s*\\(");
    /**
     * Read from just after a CURSOR's closing parenthesis: the column alias, with an optional AS.
     */
    private static final Pattern ALIAS = Pattern.compile("(?i)\\s*(?:as\\s+)?(\\w+)");
    /**
     * A qualifier.column reference; in a cursor subquery's condition, a qualifier that is not one
     * of the subquery's own tables marks an outer column.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\b([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\b");
    /**
     * Matches, in text order, each ? := expression; (group 1 is the expression) and each := ?
     * (group 1 is null).
     */
    private static final Pattern PARAMETER = Pattern.compile("\\?\\s*:=\\s*([^;]+?)\\s*;|:=\\s*\\?");
    private static final String ORDS_METADATA = "ORDS_METADATA";
    private static final String ORDS_PUBLIC_USER = "ORDS_PUBLIC_USER";
    /**
     * The installer blocks are told apart by the exact list of their out expressions, in order and
     * with whitespace removed; for example ? := sys_context( 'USERENV', 'SESSION_USER' ); matches
     * the fourth entry here.
     */
    private static final List<String> DB_INFO = List.of("l_con_id", "l_con_name", "l_is_root",
        "sys_context('USERENV','SESSION_USER')", "sys.dbms_db_version.version");
    private static final List<String> FULL_DB_VERSION = List.of("l_db_version");
    /**
     * answer returns five values in exactly this order.
     */
    private static final List<String> USER_INFO = List.of("l_version", "l_public_user", "l_ords_schema",
        "l_common_pub_user", "l_common_ords_schema");
    /**
     * answer builds 24 values in this order; an entry added here needs a value at the same place
     * there.
     */
    private static final List<String> SCHEMA_VERSION = List.of("l_version", "l_err", "l_total_users",
        "l_version_view_exists", "l_version_origin_con_id", "l_ords_schema", "l_public_user", "l_common_ords_schema",
        "l_common_pub_user", "l_tbs_def_ords_schema", "l_tbs_tmp_ords_schema", "l_tbs_def_pub_user",
        "l_tbs_tmp_pub_user", "l_is_root", "l_appl_name", "l_apex_version", "l_apex_listener",
        "l_apex_rest_public_user", "l_apex_public_user", "l_gateway_user", "l_runtime_user", "l_db_product",
        "l_db_version", "l_db_name");

    private OracleEmulatorDictionary()
    {
    }

    /** The functions the emulator adds to each container, in the schema EMULATOR. */
    static final List<String> FUNCTIONS = List.of(
        "CREATE FUNCTION EMULATOR.INSTR(S VARCHAR(32672), SUB VARCHAR(32672), ARGS INT ...) RETURNS INT "
            + "PARAMETER STYLE DERBY NO SQL LANGUAGE JAVA RETURNS NULL ON NULL INPUT EXTERNAL NAME '"
            + OracleEmulatorDictionary.class.getName() + ".instr'",
        "CREATE FUNCTION EMULATOR.REPLACE(S VARCHAR(32672), ARGS VARCHAR(32672) ...) RETURNS VARCHAR(32672) "
            + "PARAMETER STYLE DERBY NO SQL LANGUAGE JAVA EXTERNAL NAME '" + OracleEmulatorDictionary.class.getName()
            + ".replace'");

    /**
     * The dictionary views the emulator adds to each container, in the schema EMULATOR, computed from Derby's catalog:
     * the columns of its tables and views (with the server's names of their types), their primary key, unique and
     * foreign key constraints (<code>P</code>, <code>U</code>, <code>R</code>) and the columns of those, and its
     * tables, views and synonyms; the <code>user_*</code> views give those of the current schema.
     */
    static final List<String> VIEWS = List.of(
        "CREATE VIEW EMULATOR.ALL_TAB_COLUMNS (OWNER, TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_TYPE_OWNER, DATA_PRECISION, "
            + "DATA_SCALE, CHAR_LENGTH, CHAR_USED, COLUMN_ID) AS SELECT OWNER, TABLE_NAME, COLUMN_NAME, "
            + "CASE WHEN D LIKE '%FOR BIT DATA%' THEN 'RAW' WHEN W IN ('VARCHAR', 'LONG') THEN 'VARCHAR2' "
            + "WHEN W IN ('SMALLINT', 'INTEGER', 'BIGINT', 'DECIMAL', 'NUMERIC') THEN 'NUMBER' "
            + "WHEN W = 'DOUBLE' THEN 'BINARY_DOUBLE' WHEN W = 'REAL' THEN 'BINARY_FLOAT' "
            + "WHEN W = 'TIMESTAMP' THEN 'TIMESTAMP(6)' ELSE W END, CAST(NULL AS VARCHAR(128)), "
            + "CASE WHEN W IN ('DECIMAL', 'NUMERIC') THEN CAST(SUBSTR(P, 1, LOCATE(',', P) - 1) AS INT) END, "
            + "CASE WHEN W IN ('DECIMAL', 'NUMERIC') THEN CAST(SUBSTR(P, LOCATE(',', P) + 1) AS INT) "
            + "WHEN W IN ('SMALLINT', 'INTEGER', 'BIGINT') THEN 0 END, "
            + "CASE WHEN W IN ('VARCHAR', 'CHAR') AND D NOT LIKE '%FOR BIT DATA%' THEN CAST(P AS INT) END, "
            + "CASE WHEN W IN ('VARCHAR', 'CHAR', 'LONG') AND D NOT LIKE '%FOR BIT DATA%' THEN 'B' END, COLUMN_ID "
            + "FROM (SELECT OWNER, TABLE_NAME, COLUMN_NAME, COLUMN_ID, D, "
            + "SUBSTR(D, 1, LOCATE(' ', SUBSTR(D, 1, LOCATE('(', D || '(') - 1) || ' ') - 1) AS W, "
            + "CASE WHEN LOCATE('(', D) > 0 THEN TRIM(SUBSTR(D, LOCATE('(', D) + 1, LOCATE(')', D) - LOCATE('(', D) - 1)) END AS P "
            + "FROM (SELECT S.SCHEMANAME AS OWNER, T.TABLENAME AS TABLE_NAME, C.COLUMNNAME AS COLUMN_NAME, "
            + "C.COLUMNNUMBER AS COLUMN_ID, CAST(C.COLUMNDATATYPE AS VARCHAR(128)) AS D FROM SYS.SYSTABLES T "
            + "JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID JOIN SYS.SYSCOLUMNS C ON C.REFERENCEID = T.TABLEID) X) Y",
        "CREATE VIEW EMULATOR.USER_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_TYPE_OWNER, "
            + "DATA_PRECISION, DATA_SCALE, CHAR_LENGTH, CHAR_USED, COLUMN_ID FROM EMULATOR.ALL_TAB_COLUMNS "
            + "WHERE OWNER = CURRENT SCHEMA",
        "CREATE VIEW EMULATOR.USER_CONSTRAINTS (CONSTRAINT_NAME, CONSTRAINT_TYPE, TABLE_NAME) AS SELECT K.CONSTRAINTNAME, "
            + "CASE K.TYPE WHEN 'F' THEN 'R' ELSE K.TYPE END, T.TABLENAME FROM SYS.SYSCONSTRAINTS K "
            + "JOIN SYS.SYSTABLES T ON T.TABLEID = K.TABLEID JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID "
            + "WHERE S.SCHEMANAME = CURRENT SCHEMA",
        "CREATE VIEW EMULATOR.USER_CONS_COLUMNS (CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME) AS SELECT DISTINCT "
            + "K.CONSTRAINTNAME, T.TABLENAME, C.COLUMNNAME FROM SYS.SYSCONSTRAINTS K "
            + "JOIN SYS.SYSTABLES T ON T.TABLEID = K.TABLEID JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID "
            + "JOIN (SELECT CONSTRAINTID, CONGLOMERATEID FROM SYS.SYSKEYS UNION "
            + "SELECT CONSTRAINTID, CONGLOMERATEID FROM SYS.SYSFOREIGNKEYS) X ON X.CONSTRAINTID = K.CONSTRAINTID "
            + "JOIN (SELECT CONGLOMERATEID, ' ' || SUBSTR(CAST(DESCRIPTOR AS VARCHAR(1000)), "
            + "LOCATE('(', CAST(DESCRIPTOR AS VARCHAR(1000))) + 1) AS L FROM SYS.SYSCONGLOMERATES) G "
            + "ON G.CONGLOMERATEID = X.CONGLOMERATEID JOIN SYS.SYSCOLUMNS C ON C.REFERENCEID = T.TABLEID "
            + "AND (G.L LIKE '% ' || TRIM(CHAR(C.COLUMNNUMBER)) || ',%' OR G.L LIKE '% ' || TRIM(CHAR(C.COLUMNNUMBER)) || ')%') "
            + "WHERE S.SCHEMANAME = CURRENT SCHEMA",
        "CREATE VIEW EMULATOR.ALL_OBJECTS (OWNER, OBJECT_NAME, OBJECT_TYPE) AS SELECT S.SCHEMANAME, T.TABLENAME, "
            + "CASE T.TABLETYPE WHEN 'V' THEN 'VIEW' WHEN 'A' THEN 'SYNONYM' ELSE 'TABLE' END FROM SYS.SYSTABLES T "
            + "JOIN SYS.SYSSCHEMAS S ON S.SCHEMAID = T.SCHEMAID");

    /** SQL text for Derby, with the values of the parameters it adds before the caller's own, and its cursors. */
    static final class Translation
    {
        /**
         * The text to prepare; it is null only when translate was given null.
         */
        final String sql;
        /**
         * Values for the ? markers that translate added, set from position 1. They are added only
         * when the caller's SQL has none of its own, so they never share positions with the
         * caller's.
         */
        final List<Object> values = new ArrayList<>();
        /** By column label: the subquery, and the labels of the columns that give its parameters. */
        final Map<String, Map.Entry<String, List<String>>> cursors = new HashMap<>();

        private Translation(final String sql)
        {
            this.sql = sql;
        }

        /** Whether Derby can run the text as it is. */
        boolean plain()
        {
            // True when nothing was added, so the caller can prepare the rewritten text on Derby
            // and go on setting its own parameters there.
            return values.isEmpty() && cursors.isEmpty();
        }

        /** Prepares the translated SQL on <em>target</em> and sets the values it added. */
        PreparedStatement prepare(final Connection target) throws SQLException
        {
            final PreparedStatement stmt = target.prepareStatement(sql);
            for (int i = 0; i < values.size(); i++)
            {
                // The added values fill positions 1 to n in the order translate met them.
                stmt.setObject(i + 1, values.get(i));
            }
            // The statement is wrapped only when it has cursor columns, so that each result set it
            // returns can answer those columns.
            return cursors.isEmpty() ? stmt : (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PreparedStatement.class }, (proxy, method, args) ->
                {
                    final Object result = OracleEmulatorConnection.handOn(stmt, method, args);
                    return result instanceof ResultSet ? cursors((ResultSet) result, target) : result;
                });
        }

        /** The rows, each cursor column giving the result set of its subquery for the row. */
        ResultSet cursors(final ResultSet rows, final Connection target)
        {
            return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
                (proxy, method, args) ->
                {
                    // Only getObject by a single column index or label is intercepted; getString
                    // and the other getters on a cursor column reach Derby's null placeholder.
                    if (method.getName().equals("getObject") && args.length == 1)
                    {
                        // An index is turned into its label, so both forms find the entry by the
                        // upper-cased alias.
                        final String label = args[0] instanceof Integer
                                ? rows.getMetaData().getColumnLabel((Integer) args[0]) : args[0].toString();
                        final Map.Entry<String, List<String>> cursor = cursors.get(label.toUpperCase());
                        if (cursor != null)
                        {
                            final PreparedStatement subquery = target.prepareStatement(cursor.getKey());
                            for (int i = 0; i < cursor.getValue().size(); i++)
                            {
                                // Each outer value is read from the row's EMULATOR_<alias>_n
                                // column, in the order the subquery's parameters were numbered.
                                subquery.setObject(i + 1, rows.getObject(cursor.getValue().get(i)));
                            }
                            // The subquery's statement is closed when its result set is closed.
                            subquery.closeOnCompletion();
                            return subquery.executeQuery();
                        }
                    }
                    // Every other call goes to Derby's result set as it is.
                    return OracleEmulatorConnection.handOn(rows, method, args);
                });
        }
    }

    /** The server's <code>instr(s, sub[, position])</code>: the 1-based place of <em>sub</em> in <em>s</em>, or 0. */
    public static int instr(final String s, final String sub, final int... args)
    {
        final int position = args.length > 0 ? args[0] : 1;
        // Example: instr('abcabc', 'b') searches from index 0 and gives 2; position 3 starts at
        // index 2 and gives 5; position -1 searches backwards from index 5 and gives 5; no match
        // gives -1 + 1 = 0.
        return position == 0 ? 0 : position < 0 ? s.lastIndexOf(sub, s.length() + position) + 1
                : s.indexOf(sub, position - 1) + 1;
    }

    /** The server's <code>replace(s, from[, to])</code>, where an empty string is null. */
    public static String replace(final String s, final String... args)
    {
        // A null s gives null; a null or empty search string leaves s unchanged.
        if (s == null || args.length == 0 || args[0] == null || args[0].isEmpty())
        {
            return s;
        }
        // A missing or null replacement removes the matches: replace('abc', 'b') is 'ac'.
        final String replaced = s.replace(args[0], args.length > 1 && args[1] != null ? args[1] : "");
        // An empty result becomes null, as the server treats '' as null: replace('b', 'b') is
        // null.
        return replaced.isEmpty() ? null : replaced;
    }

    /**
     * Rewrites the dictionary names of <em>sql</em> for the Derby database of <em>container</em> (null for a
     * non-container). Values are added as parameters only to SQL that has none of its own.
     */
    static Translation translate(final String sql, final Connection target, final String container)
            throws SQLException
    {
        if (sql == null)
        {
            // plain() is true for this empty Translation, so the caller passes the null text on
            // unchanged.
            return new Translation(null);
        }
        // True when the caller's SQL has no ? of its own; a ? inside a literal counts too. Only
        // then are USERENV and v$containers values bound as added parameters.
        final boolean parameters = sql.indexOf('?') < 0;
        final List<Object> values = new ArrayList<>();
        String text = DUAL.matcher(sql).replaceAll("FROM SYSIBM.SYSDUMMY1");
        // Example: select username from all_users u becomes select username from (SELECT
        // SCHEMANAME AS USERNAME FROM SYS.SYSSCHEMAS) u, which gives each Derby schema as a user.
        text = USERS.matcher(text).replaceAll(m -> m.group(2) != null && m.group(2).trim().startsWith(".")
                ? m.group(1) + m.group(2)
                : "(SELECT SCHEMANAME AS USERNAME FROM SYS.SYSSCHEMAS) "
                        + (m.group(2) == null ? m.group(1) : m.group(2).trim()));
        // The dictionary views are looked up in the EMULATOR schema, where VIEWS creates them.
        text = VIEW_NAMES.matcher(text).replaceAll("EMULATOR.$1");
        text = INSTALLED_VERSION.matcher(text).replaceAll("(SELECT version FROM ORDS_METADATA.ORDS_VERSION)");
        // COALESCE takes the same two arguments; the open parenthesis is part of the match, so it
        // is written back.
        text = NVL.matcher(text).replaceAll("COALESCE(");
        // instr and replace become the Java functions that FUNCTIONS declares, which follow the
        // server's semantics.
        text = FUNCTION.matcher(text).replaceAll("EMULATOR.$1(");
        final StringBuilder rewritten = new StringBuilder();
        // A single pass in text order, so the added values line up with their ? markers from left
        // to right; appendReplacement copies the text between matches.
        final Matcher matcher = VALUES.matcher(text);
        while (matcher.find())
        {
            // Group 1 is null when v$containers matched.
            final String name = matcher.group(1) == null ? null : matcher.group(1).toUpperCase();
            final String value;
            if (name == null)
            {
                final StringBuilder rows = new StringBuilder();
                // With the caller's own parameters, or outside any container, no rows are built
                // and v$containers stays as written. A CDB lists every container; any other
                // container lists only itself.
                for (final String row : !parameters || container == null ? List.<String>of()
                        : OracleEmulatorContainer.Kind.kind(container) == OracleEmulatorContainer.Kind.CDB ? containers()
                        : List.of(container))
                {
                    // Each row takes two parameters, its id and its name, added in row order.
                    rows.append(rows.length() == 0 ? "" : ", ")
                        .append("(CAST(? AS INT), CAST(? AS VARCHAR(128)), 'READ WRITE', 'NO', 'NO', 'NO', 'NO')");
                    values.add(conId(row));
                    values.add(row);
                }
                // With rows, the view name becomes an inline VALUES table that carries the
                // server's column names.
                value = rows.length() == 0 ? matcher.group() : "(VALUES " + rows + ") AS v_containers (CON_ID, NAME, "
                        + "OPEN_MODE, RESTRICTED, APPLICATION_ROOT, APPLICATION_PDB, APPLICATION_SEED)";
            }
            else if (name.equals("SESSION_USER") || name.equals("CURRENT_USER"))
            {
                // Derby's SESSION_USER and CURRENT_USER registers have the same names.
                value = name;
            }
            else if (name.equals("CURRENT_SCHEMA"))
            {
                // Derby spells the current-schema register with a space.
                value = "CURRENT SCHEMA";
            }
            else if (parameters && (name.equals("CON_NAME") || name.equals("DB_NAME") || name.equals("CON_ID")))
            {
                // A non-container binds NON_CONTAINER as its name; CON_ID comes from conId.
                values.add(name.equals("CON_ID") ? (Object) conId(container)
                        : container == null ? OracleEmulatorContainer.NON_CONTAINER : container);
                value = name.equals("CON_ID") ? "CAST(? AS INT)" : "CAST(? AS VARCHAR(128))";
            }
            else
            {
                // Any other parameter fails as the server does, and so do CON_NAME, DB_NAME and
                // CON_ID when the caller's SQL has its own ? markers.
                throw OracleEmulatorException.invalidUserEnvParameter();
            }
            // quoteReplacement is needed because an unchanged v$containers contains a $, which
            // appendReplacement would read as a group reference.
            matcher.appendReplacement(rewritten, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(rewritten);
        text = rewritten.toString();
        final Map<String, Map.Entry<String, List<String>>> cursors = new HashMap<>();
        // Cursors are handled last, on the fully rewritten text, so their subqueries carry the
        // same rewrites.
        final Translation translation = new Translation(cursors(text, cursors));
        translation.values.addAll(values);
        translation.cursors.putAll(cursors);
        return translation;
    }

    /**
     * Takes each <code>CURSOR(subquery) alias</code> column out of the select list: Derby gets a null column of that
     * alias, and the subquery's references to the outer query's tables become its parameters, whose values are
     * added as columns at the end of the select list.
     */
    private static String cursors(final String sql, final Map<String, Map.Entry<String, List<String>>> cursors)
    {
        String text = sql;
        final StringBuilder references = new StringBuilder();
        // The matcher is made again on the changed text after each CURSOR is replaced, because the
        // positions shift.
        for (Matcher cursor = CURSOR.matcher(text); cursor.find(); cursor = CURSOR.matcher(text))
        {
            // The CURSOR's closing parenthesis; parentheses inside quotes are skipped.
            final int end = close(text, cursor.end());
            final Matcher alias = ALIAS.matcher(text).region(Math.max(end + 1, 0), text.length());
            // Without a closing parenthesis, or without an alias after it, this CURSOR and any
            // later ones stay as written.
            if (end < 0 || !alias.lookingAt())
            {
                break;
            }
            final String subquery = text.substring(cursor.end(), end);
            // The subquery's own FROM and the WHERE after it, both found outside nested
            // parentheses; without WHERE, the FROM list runs to the end of the subquery.
            final int from = keyword(subquery, "from", 0);
            final int where = from < 0 ? -1 : keyword(subquery, "where", from);
            final int last = where < 0 ? subquery.length() : where;
            final List<String> tables = new ArrayList<>();
            // Each comma-separated FROM item gives its last word, which is its alias or its name
            // without the schema: 'ords_metadata.cols c' gives C.
            for (final String table : subquery.substring(Math.max(from + 4, 0), last).split(","))
            {
                final String[] words = table.trim().split("\\s+");
                tables.add(words[words.length - 1].replaceAll(".*\\.", "").toUpperCase());
            }
            final List<String> columns = new ArrayList<>();
            final StringBuffer rewritten = new StringBuffer(subquery.substring(0, last));
            // References are searched only from WHERE on, so the select list and the FROM list are
            // copied unchanged.
            final Matcher reference = REFERENCE.matcher(subquery.substring(last));
            while (reference.find())
            {
                // Example: in CURSOR(select c.name from cols c where c.tid = t.id) cols_list, T is
                // not one of the subquery's tables, so t.id becomes ? and the outer select gains ,
                // t.id AS EMULATOR_COLS_LIST_1.
                if (!tables.contains(reference.group(1).toUpperCase()))
                {
                    final String column = "EMULATOR_" + alias.group(1).toUpperCase() + "_" + (columns.size() + 1);
                    columns.add(column);
                    references.append(", ").append(reference.group()).append(" AS ").append(column);
                    reference.appendReplacement(rewritten, "?");
                }
            }
            reference.appendTail(rewritten);
            // The key is the upper-cased alias, which is the label that Translation.cursors looks
            // up.
            cursors.put(alias.group(1).toUpperCase(), Map.entry(rewritten.toString(), columns));
            // The CURSOR expression becomes a null column; the alias after it stays, so the column
            // keeps its label.
            text = text.substring(0, cursor.start()) + "CAST(NULL AS INT)" + text.substring(end + 1);
        }
        // With every cursor removed, the first top-level FROM is the outer query's, and the outer
        // reference columns go just before it; text with no FROM is returned without them.
        final int from = keyword(text, "from", 0);
        return references.length() == 0 || from < 0 ? text
                : text.substring(0, from) + references + " " + text.substring(from);
    }

    /** The index of the parenthesis that closes the one before <em>start</em>, or -1. */
    private static int close(final String text, final int start)
    {
        // The parenthesis before start is already open, so depth starts at 1. Characters inside
        // quotes are not counted, and a doubled quote toggles the state twice and leaves it
        // unchanged.
        int depth = 1;
        boolean quoted = false;
        for (int i = start; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            quoted = c == '\'' ? !quoted : quoted;
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /** The index of the keyword outside parentheses and quotes, from <em>start</em> on, or -1. */
    private static int keyword(final String text, final String keyword, final int start)
    {
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            quoted = c == '\'' ? !quoted : quoted;
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            // A match must have no letter or digit on either side, so a word such as fromage does
            // not count as FROM.
            if (!quoted && depth == 0 && text.regionMatches(true, i, keyword, 0, keyword.length())
                    && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                    && (i + keyword.length() == text.length()
                            || !Character.isLetterOrDigit(text.charAt(i + keyword.length()))))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the answer to a PL/SQL block that the emulator computes itself, or null for other SQL. It is computed
     * on each execution, in the container the connection is in then.
     */
    static CallableStatement call(final String sql, final Supplier<Connection> target, final Supplier<String> container)
    {
        // null when the text is not a block of calls to known package routines.
        final OracleEmulatorBlock block = OracleEmulatorBlock.parse(sql);
        final List<String> outs = new ArrayList<>();
        final List<Integer> outIndexes = new ArrayList<>();
        final Matcher parameter = sql == null ? null : PARAMETER.matcher(sql);
        // index counts matches of both kinds, so each out expression is recorded with the position
        // of its ? among the block's ? markers.
        for (int index = 1; parameter != null && parameter.find(); index++)
        {
            if (parameter.group(1) != null)
            {
                // Whitespace is removed so the list can be compared with the constants, whatever
                // the spacing.
                outs.add(parameter.group(1).replaceAll("\\s+", ""));
                outIndexes.add(index);
            }
        }
        // Neither a parsed block nor one of the four known out lists: the caller prepares the SQL
        // on Derby instead.
        if (block == null && !outs.equals(DB_INFO) && !outs.equals(FULL_DB_VERSION) && !outs.equals(USER_INFO)
                && !outs.equals(SCHEMA_VERSION))
        {
            return null;
        }
        // Both maps live as long as the statement: inputs keep their values between executions,
        // and results are cleared at each execute.
        final Map<Integer, Object> inputs = new HashMap<>();
        final Map<Integer, Object> results = new HashMap<>();
        return (CallableStatement) Proxy.newProxyInstance(OracleEmulatorDictionary.class.getClassLoader(),
            new Class<?>[] { OracleCallableStatement.class }, (proxy, method, args) ->
            {
                final String name = method.getName();
                // Any setter with two arguments and an int position records its value; setNull
                // records null.
                if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer)
                {
                    inputs.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
                    return null;
                }
                // Each getter looks up its first argument as a position; a column name finds
                // nothing and gives null.
                final Object value = args != null && args.length > 0 ? results.get(args[0]) : null;
                switch (name)
                {
                // Out types need no registration; each getter converts the result itself.
                case "registerOutParameter":
                case "close":
                    return null;
                case "execute":
                    results.clear();
                    if (block != null)
                    {
                        // The connection and the container are read at execute time, so the answer
                        // follows a container switch made after prepareCall.
                        results.putAll(block.run(target.get(), inputs));
                        return Boolean.FALSE;
                    }
                    // The first bound input goes to answer; only the SCHEMA_VERSION block reads
                    // it, as the runtime user.
                    final List<Object> values = answer(outs, inputs.get(1), target.get(), container.get());
                    for (int i = 0; i < outIndexes.size(); i++)
                    {
                        // values has one entry for each out expression, in the same order as
                        // outIndexes.
                        results.put(outIndexes.get(i), values.get(i));
                    }
                    return Boolean.FALSE;
                case "getString":
                    return value == null ? null : value.toString();
                case "getInt":
                    // A null value reads as 0, as a SQL NULL does with getInt.
                    return value == null ? 0 : ((Number) value).intValue();
                case "getBigDecimal":
                    return value == null ? null : new BigDecimal(value.toString());
                case "getClob":
                    // Text is returned as a serial CLOB built from its characters.
                    return value == null ? null : new SerialClob(value.toString().toCharArray());
                case "getObject":
                    return value;
                default:
                    throw new SQLFeatureNotSupportedException(name);
                }
            });
    }

    /** The values of the block's out parameters, in their order. */
    private static List<Object> answer(final List<String> outs, final Object input, final Connection target,
            final String container) throws SQLException
    {
        // A non-container reports NON_CONTAINER as its name.
        final String name = container == null ? OracleEmulatorContainer.NON_CONTAINER : container;
        final boolean root = OracleEmulatorContainer.CDB_ROOT.equals(container);
        final String version = OracleEmulator.MAJOR_VERSION + "." + OracleEmulator.MINOR_VERSION + ".0.0.0";
        if (outs.equals(DB_INFO))
        {
            // l_is_root is the text "true" or "false", and the session user is the Derby
            // connection's user name.
            return listOf(conId(container), name, String.valueOf(root), target.getMetaData().getUserName(),
                OracleEmulator.MAJOR_VERSION);
        }
        if (outs.equals(FULL_DB_VERSION))
        {
            return List.of(version);
        }
        // Each is the schema's name when it exists in the container, and null otherwise.
        final String ordsSchema = schema(target, ORDS_METADATA);
        final String publicUser = schema(target, ORDS_PUBLIC_USER);
        final List<Object> values = new ArrayList<>();
        if (outs.equals(USER_INFO))
        {
            // l_version is UNKNOWN without the ORDS_METADATA schema; otherwise it is read from its
            // ORDS_VERSION table.
            values.add(ordsSchema == null ? "UNKNOWN" : first(target, "select version from ords_metadata.ords_version"));
            values.addAll(listOf(publicUser, ordsSchema, "NO", "NO"));
            return values;
        }
        // How many of the two schemas exist, from 0 to 2.
        final int users = (ordsSchema == null ? 0 : 1) + (publicUser == null ? 0 : 1);
        // The version view counts only when both schemas exist.
        final int views = users == 2 && exists(target, ORDS_METADATA, "ORDS_VERSION") ? 1 : 0;
        // The first bound input names the runtime user; it is upper-cased, and counts only if that
        // schema exists.
        final String runtimeUser = input == null || input.toString().isEmpty() ? null
                : schema(target, input.toString().toUpperCase());
        // Example: both schemas with the view give the stored version; both schemas without the
        // view give UNKNOWN; neither schema gives null.
        values.add(users == 0 ? null : views == 1 ? first(target, "select version from ords_metadata.ords_version")
                : "UNKNOWN");
        // Error code: both schemas without the view, outside the root, give 100; only
        // ORDS_PUBLIC_USER gives 101; only ORDS_METADATA gives 102; any other case gives 0.
        values.add(users == 2 && views == 0 && !root ? 100 : users == 1 ? (ordsSchema == null ? 101 : 102) : 0);
        // The number of users, whether the view exists, and an origin container id of 0.
        values.addAll(List.of(users, views, 0));
        // The remaining 19 values, in SCHEMA_VERSION order from l_ords_schema on; the gateway user
        // is read only when a runtime user and the PLSQL_GATEWAY_CONFIG view both exist.
        values.addAll(listOf(ordsSchema, publicUser, "NO", "NO", null, null, null, null, root ? "YES" : "NO",
            null, null, schema(target, "APEX_LISTENER"), schema(target, "APEX_REST_PUBLIC_USER"),
            schema(target, "APEX_PUBLIC_USER"),
            runtimeUser != null && exists(target, ORDS_METADATA, "PLSQL_GATEWAY_CONFIG")
                    ? first(target, "select plsql_gateway_user from ords_metadata.plsql_gateway_config"
                            + " where runtime_user = ?", runtimeUser)
                    : null,
            runtimeUser, target.getMetaData().getDatabaseProductName(), version, name));
        return values;
    }

    /**
     * Unlike List.of, this accepts nulls, and many of the answers are null.
     */
    private static List<Object> listOf(final Object... values)
    {
        final List<Object> list = new ArrayList<>();
        for (final Object value : values)
        {
            list.add(value);
        }
        return list;
    }

    /** The schema's name if it exists in the container. */
    static String schema(final Connection target, final String schema) throws SQLException
    {
        // null when no schema has exactly this name, so callers pass the name in upper case.
        return (String) first(target, "select schemaname from sys.sysschemas where schemaname = ?", schema);
    }

    private static boolean exists(final Connection target, final String schema, final String view)
            throws SQLException
    {
        // True only for a view (tabletype V) of that name in that schema.
        return first(target, "select t.tablename from sys.systables t join sys.sysschemas s on t.schemaid = s.schemaid"
                + " where s.schemaname = ? and t.tablename = ? and t.tabletype = 'V'", schema, view) != null;
    }

    /** The containers that exist, the root first. */
    private static List<String> containers()
    {
        final List<String> names = new ArrayList<>();
        // The root is added first, so its index is 0 and the first pluggable database's index is
        // 1.
        names.add(OracleEmulatorContainer.CDB_ROOT);
        for (final String name : OracleEmulatorContainer.names())
        {
            // Only pluggable databases follow the root, in the order that names() gives them.
            if (OracleEmulatorContainer.Kind.kind(name) == OracleEmulatorContainer.Kind.PDB)
            {
                names.add(name);
            }
        }
        return names;
    }

    /** 0 for a non-container, 1 for the root, and from 3 on for the pluggable databases in name order. */
    private static int conId(final String container)
    {
        final OracleEmulatorContainer.Kind kind = OracleEmulatorContainer.Kind.kind(container == null
                ? OracleEmulatorContainer.NON_CONTAINER : container);
        // Example: the first pluggable database after the root has index 1 and id 3, the next has
        // id 4; one that is not in the list also gets 3. Any other kind takes its kind's id.
        return kind == OracleEmulatorContainer.Kind.PDB ? 2 + Math.max(1, containers().indexOf(container))
                : kind.containerId();
    }
}
