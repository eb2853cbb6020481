package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorDictionary.Translation;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

/**
 * A connection to an emulated container: it hands on to the Derby connection of the current container, and
 * emulates what Derby lacks: <code>alter session set container = NAME</code> switches to the Derby database of
 * that container, a non-container has no <code>CON_*</code> parameters in its <code>USERENV</code> context, an
 * array of <code>createArrayOf</code> gives its elements to a PL/SQL block, and the server's dictionary and PL/SQL
 * blocks are answered by {@link OracleEmulatorDictionary}.
 */
final class OracleEmulatorConnection implements InvocationHandler
{
    private static final Pattern SET_CONTAINER = Pattern
        .compile("\\s*alter\\s+session\\s+set\\s+container\\s*=\\s*(\"([^\"]+)\"|(\\S+?))\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONTAINER_USERENV = Pattern
        .compile("sys_context\\s*\\(\\s*'USERENV'\\s*,\\s*'CON_", Pattern.CASE_INSENSITIVE);

    private final Function<String, Connection> switcher;
    private String containerName;
    private Connection target;

    private OracleEmulatorConnection(final Function<String, Connection> switcher, final String containerName,
            final Connection target)
    {
        this.switcher = switcher;
        this.containerName = containerName;
        this.target = target;
    }

    /**
     * Returns a connection that is also an {@link OracleConnection}.
     *
     * @param switcher Gives the connection of a named container; null for a non-container, which cannot switch.
     * @param containerName The current container's name; null for a non-container.
     * @param conn The Derby connection of the current container.
     * @return The emulated connection.
     */
    static Connection connection(final Function<String, Connection> switcher, final String containerName,
            final Connection conn)
    {
        return (Connection) Proxy.newProxyInstance(OracleEmulatorConnection.class.getClassLoader(),
            new Class<?>[] { OracleConnection.class }, new OracleEmulatorConnection(switcher, containerName, conn));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
    {
        switch (method.getName())
        {
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(proxy) ? proxy : target.unwrap((Class<?>) args[0]);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(proxy) || target.isWrapperFor((Class<?>) args[0]);
        case "toString":
            return "emulated " + containerName + ": " + target;
        case "createStatement":
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
                new EmulatedStatement(proxy, method, args));
        case "prepareStatement":
            check((String) args[0]);
            final Translation translation = OracleEmulatorDictionary.translate((String) args[0], target, containerName);
            if (!translation.plain())
            {
                return translation.prepare(target);
            }
            args[0] = translation.sql;
            break;
        case "createArrayOf":
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Array.class }, (p, m, a) ->
            {
                if (m.getName().equals("getArray"))
                {
                    return args[1];
                }
                throw new SQLFeatureNotSupportedException(m.getName());
            });
        case "prepareCall":
            CallableStatement call = OracleEmulatorDictionary.call((String) args[0], () -> target, () -> containerName);
            if (call == null)
            {
                check((String) args[0]);
                call = (CallableStatement) handOn(target, method, args);
            }
            final CallableStatement answer = call;
            return Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OracleCallableStatement.class },
                (p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : handOn(answer, m, a));
        default:
            break;
        }
        return handOn(target, method, args);
    }

    /** Fails as the server does for SQL this container cannot run. */
    private void check(final String sql) throws SQLException
    {
        if (switcher == null && sql != null && CONTAINER_USERENV.matcher(sql).find())
        {
            throw OracleEmulatorException.invalidUserEnvParameter();
        }
    }

    /**
     * Switches to the container named by <em>sql</em> if it is <code>alter session set container</code>.
     *
     * @return True if it was.
     */
    private boolean setContainer(final String sql) throws SQLException
    {
        final Matcher matcher = sql == null || switcher == null ? null : SET_CONTAINER.matcher(sql);
        if (matcher == null || !matcher.matches())
        {
            return false;
        }
        final String name = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
        final Connection switched;
        try
        {
            switched = switcher.apply(name);
        }
        catch (UndeclaredThrowableException e)
        {
            if (e.getCause() instanceof SQLException)
            {
                throw (SQLException) e.getCause();
            }
            throw e;
        }
        if (switched == null)
        {
            throw OracleEmulatorException.containerDoesNotExist(name);
        }
        final Connection previous = target;
        target = switched;
        containerName = name;
        previous.close();
        return true;
    }

    static Object handOn(final Object target, final Method method, final Object[] args) throws Throwable
    {
        try
        {
            return method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    /**
     * A statement of the emulated connection: it runs on the connection of the current container, created
     * again there after a switch.
     */
    private final class EmulatedStatement implements InvocationHandler
    {
        private final Object connection;
        private final Method create;
        private final Object[] createArgs;
        private Statement statement;
        private Connection statementConnection;

        EmulatedStatement(final Object connection, final Method create, final Object[] createArgs)
        {
            this.connection = connection;
            this.create = create;
            this.createArgs = createArgs;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
        {
            final String name = method.getName();
            if (name.equals("getConnection"))
            {
                return connection;
            }
            if (name.startsWith("execute") && args != null && args[0] instanceof String)
            {
                final String sql = (String) args[0];
                check(sql);
                if (setContainer(sql))
                {
                    return name.equals("execute") ? Boolean.FALSE : name.equals("executeLargeUpdate") ? (Object) 0L : (Object) 0;
                }
                final Translation translation = OracleEmulatorDictionary.translate(sql, target, containerName);
                if (name.equals("executeQuery") && !translation.plain())
                {
                    return translation.prepare(target).executeQuery();
                }
                args[0] = translation.sql;
            }
            if (statementConnection != target)
            {
                if (name.equals("close"))
                {
                    return null;
                }
                statement = (Statement) handOn(target, create, createArgs);
                statementConnection = target;
            }
            return handOn(statement, method, args);
        }
    }
}
