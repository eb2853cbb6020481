package oracle.dbtools.common.jdbc.ora.emulator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.stmt.jdbc.BindableStatement;

/**
 * A PL/SQL block of calls to the metadata schema's packages, run on the container's Derby database in the
 * caller's transaction. Its statements are <code>[target :=] package.routine[(arguments)]</code> and
 * <code>target := value</code>, where a target or a value is a bind (<code>?</code> or <code>:name</code>, numbered
 * by position), a local variable, or a literal; arguments are given by position or as <code>p_name =&gt; value</code>.
 * A block that calls a routine the emulator does not know is not one of these.
 */
final class OracleEmulatorBlock
{
    /** A routine's body: its value (null for a procedure), computed from its arguments by parameter name. */
    @FunctionalInterface
    interface Body
    {
        Object run(Connection target, Map<String, Object> arguments) throws SQLException;
    }

    /** A routine of a package: the names of its parameters, in their order, and its body. */
    static final class Routine
    {
        final List<String> parameters;
        final Body body;

        Routine(final Body body, final String... parameters)
        {
            this.body = body;
            this.parameters = List.of(parameters);
        }
    }

    /** A value of the block: a bind, a local variable, a literal or a routine's call. */
    @FunctionalInterface
    private interface Value
    {
        Object get(Connection target, Map<Integer, Object> binds, Map<String, Object> locals) throws SQLException;
    }

    /** The routines by <code>PACKAGE.NAME</code>. */
    private static final Map<String, Routine> ROUTINES = new HashMap<>();

    static
    {
        register("ords_services", OracleEmulatorServices.ROUTINES);
        register("oauth", OracleEmulatorOAuth.ROUTINES);
    }

    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*(?:declare\\b.*?)?\\bbegin\\b(.*)\\bend\\s*;?\\s*");
    private static final Pattern ASSIGNMENT = Pattern.compile("(?s)(\\?\\d+|[A-Za-z]\\w*)\\s*:=\\s*(.*)");
    private static final Pattern CALL = Pattern
        .compile("(?s)(?:[A-Za-z]\\w*\\.)?([A-Za-z]\\w*\\.[A-Za-z]\\w*)\\s*(?:\\((.*)\\))?");
    private static final Pattern NAMED = Pattern.compile("(?s)([A-Za-z]\\w*)\\s*=>\\s*(.*)");
    private static final Pattern BIND = Pattern.compile("\\?(\\d+)");
    private static final Pattern NAME = Pattern.compile("[A-Za-z]\\w*");

    private final List<Map.Entry<Object, Value>> statements = new ArrayList<>();

    private OracleEmulatorBlock()
    {
    }

    /**
     * Reads <em>sql</em> as a block of calls to the routines the emulator knows.
     *
     * @return The block, or null if <em>sql</em> is not one.
     */
    static OracleEmulatorBlock parse(final String sql)
    {
        final Matcher block = sql == null ? null : BLOCK.matcher(BindableStatement.positional(sql, new ArrayList<>()));
        if (block == null || !block.matches())
        {
            return null;
        }
        final StringBuilder numbered = new StringBuilder();
        int bind = 0;
        boolean quoted = false;
        for (final char c : block.group(1).toCharArray())
        {
            quoted = c == '\'' ? !quoted : quoted;
            numbered.append(c);
            if (c == '?' && !quoted)
            {
                numbered.append(++bind);
            }
        }
        final OracleEmulatorBlock parsed = new OracleEmulatorBlock();
        boolean calls = false;
        for (final String statement : split(numbered.toString(), ';'))
        {
            if (statement.isEmpty() || statement.equalsIgnoreCase("null"))
            {
                continue;
            }
            final Matcher assignment = ASSIGNMENT.matcher(statement);
            final boolean assigns = assignment.matches();
            final String expression = assigns ? assignment.group(2).trim() : statement;
            final Value value = assigns ? value(expression) : null;
            final Value call = call(expression);
            if (call == null && (value == null || !assigns))
            {
                return null;
            }
            calls |= call != null;
            final Object target = !assigns ? null : assignment.group(1).startsWith("?")
                    ? (Object) Integer.valueOf(assignment.group(1).substring(1)) : assignment.group(1).toLowerCase();
            parsed.statements.add(new AbstractMap.SimpleEntry<>(target, call != null ? call : value));
        }
        return calls ? parsed : null;
    }

    /**
     * Runs the block.
     *
     * @param target The Derby connection of the container.
     * @param binds The values bound, by position; Readers, Clobs and Arrays are read as Strings and arrays.
     * @return The values assigned to binds, by position.
     */
    Map<Integer, Object> run(final Connection target, final Map<Integer, Object> binds) throws SQLException
    {
        final Map<Integer, Object> values = new HashMap<>();
        for (final Map.Entry<Integer, Object> bind : binds.entrySet())
        {
            values.put(bind.getKey(), plain(bind.getValue()));
        }
        final Map<String, Object> locals = new HashMap<>();
        final Map<Integer, Object> results = new HashMap<>();
        for (final Map.Entry<Object, Value> statement : statements)
        {
            final Object got = statement.getValue().get(target, values, locals);
            final Object value = got instanceof Number && !(got instanceof BigDecimal) ? new BigDecimal(got.toString()) : got;
            if (statement.getKey() instanceof Integer)
            {
                results.put((Integer) statement.getKey(), value);
                values.put((Integer) statement.getKey(), value);
            }
            else if (statement.getKey() != null)
            {
                locals.put((String) statement.getKey(), value);
            }
        }
        return results;
    }

    /** Registers the routines of <em>pkg</em>, by their names. */
    static void register(final String pkg, final Map<String, Routine> routines)
    {
        for (final Map.Entry<String, Routine> routine : routines.entrySet())
        {
            ROUTINES.put((pkg + "." + routine.getKey()).toUpperCase(), routine.getValue());
        }
    }

    /** The call of a known routine that <em>expression</em> makes, or null. */
    private static Value call(final String expression)
    {
        final Matcher call = CALL.matcher(expression);
        final Routine routine = call.matches() ? ROUTINES.get(call.group(1).toUpperCase()) : null;
        if (routine == null)
        {
            return null;
        }
        final Map<String, Value> arguments = new HashMap<>();
        final List<String> given = call.group(2) == null || call.group(2).isBlank() ? List.of() : split(call.group(2), ',');
        for (int i = 0; i < given.size(); i++)
        {
            final Matcher named = NAMED.matcher(given.get(i));
            final String name = named.matches() ? named.group(1).toLowerCase()
                    : i < routine.parameters.size() ? routine.parameters.get(i) : null;
            final Value value = value(named.matches() ? named.group(2).trim() : given.get(i));
            if (name == null || value == null || !routine.parameters.contains(name))
            {
                return null;
            }
            arguments.put(name, value);
        }
        return (target, binds, locals) ->
        {
            final Map<String, Object> values = new HashMap<>();
            for (final Map.Entry<String, Value> argument : arguments.entrySet())
            {
                values.put(argument.getKey(), argument.getValue().get(target, binds, locals));
            }
            return routine.body.run(target, values);
        };
    }

    /** The value that <em>text</em> names: a bind, a local variable, a string or number literal, or null. */
    private static Value value(final String text)
    {
        final Matcher bind = BIND.matcher(text);
        if (bind.matches())
        {
            final Integer index = Integer.valueOf(bind.group(1));
            return (target, binds, locals) -> binds.get(index);
        }
        if (text.equalsIgnoreCase("null"))
        {
            return (target, binds, locals) -> null;
        }
        if (NAME.matcher(text).matches())
        {
            final String name = text.toLowerCase();
            return (target, binds, locals) -> locals.get(name);
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
        {
            final String literal = text.substring(1, text.length() - 1).replace("''", "'");
            return (target, binds, locals) -> literal;
        }
        try
        {
            final BigDecimal number = new BigDecimal(text);
            return (target, binds, locals) -> number;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The parts of <em>text</em> between the delimiters outside quotes and parentheses, trimmed. */
    private static List<String> split(final String text, final char delimiter)
    {
        final List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            quoted = c == '\'' ? !quoted : quoted;
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == delimiter && !quoted && depth == 0)
            {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        final String last = text.substring(start).trim();
        if (!last.isEmpty() || delimiter == ',')
        {
            parts.add(last);
        }
        return parts;
    }

    /** A bound value as the routines take it: text for a Reader or a Clob, the elements of an Array. */
    private static Object plain(final Object value) throws SQLException
    {
        if (value instanceof Clob)
        {
            return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        if (value instanceof Array)
        {
            return ((Array) value).getArray();
        }
        if (value instanceof Reader)
        {
            try (Reader reader = (Reader) value)
            {
                final StringWriter text = new StringWriter();
                reader.transferTo(text);
                return text.toString();
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
        return value;
    }

    /** The first column of the first row of a query on the container, or null; a CLOB is read as text. */
    static Object first(final Connection target, final String sql, final Object... values) throws SQLException
    {
        try (PreparedStatement stmt = prepare(target, sql, values); ResultSet rs = stmt.executeQuery())
        {
            return !rs.next() ? null
                    : rs.getMetaData().getColumnType(1) == Types.CLOB ? rs.getString(1) : rs.getObject(1);
        }
    }

    /** Runs an insert, update or delete on the container and gives the number of rows it changed. */
    static int update(final Connection target, final String sql, final Object... values) throws SQLException
    {
        try (PreparedStatement stmt = prepare(target, sql, values))
        {
            return stmt.executeUpdate();
        }
    }

    private static PreparedStatement prepare(final Connection target, final String sql, final Object... values)
            throws SQLException
    {
        final PreparedStatement stmt = target.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null)
            {
                stmt.setNull(i + 1, stmt.getParameterMetaData().getParameterType(i + 1));
            }
            else
            {
                stmt.setObject(i + 1, values[i]);
            }
        }
        return stmt;
    }
}
