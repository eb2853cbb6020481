package oracle.dbtools.common.stmt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An SQL query or call with the parameters declared for it. Built by {@link Statements}.
 */
public final class Statement {
    private final boolean call;
    private final String sql;
    private final Map<String, Parameter> parameters;

    Statement(final boolean call, final String sql, final Map<String, Parameter> parameters) {
        this.call = call;
        this.sql = sql;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    /**
     * @return The SQL text, with its <code>:name</code> binds.
     */
    public String sql() {
        return sql;
    }

    /**
     * @return The declared parameters by name. The binds themselves are read from the SQL text.
     */
    public Map<String, Parameter> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return sql;
    }

    /**
     * A declared parameter: its Java type and access.
     */
    public static final class Parameter {
        private final Class<?> type;
        private final ParameterAccess access;

        Parameter(final Class<?> type, final ParameterAccess access) {
            this.type = type;
            this.access = access;
        }

        public Class<?> type() {
            return type;
        }

        public ParameterAccess access() {
            return access;
        }
    }
}
