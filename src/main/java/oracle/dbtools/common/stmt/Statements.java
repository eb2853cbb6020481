/*
 * Hands out builders that collect SQL text and declared parameters and then freeze them into a
 * Statement; query() and call() differ only in the flag given to the builder, which Statement
 * keeps.
 */
package oracle.dbtools.common.stmt;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds {@link Statement}s: <code>stmts.query().append(sql).parameter("id", BigDecimal.class).build()</code>.
 */
@Provides
@ApplicationScoped
public class Statements {

    /**
     * @return A builder of a query.
     */
    public Builder query() {
        return new Builder(false);
    }

    /**
     * @return A builder of a call.
     */
    public Builder call() {
        return new Builder(true);
    }

    /**
     * Collects the SQL text and the declared parameters of a statement.
     */
    public static final class Builder {
        private final boolean call;
        private final StringBuilder sql = new StringBuilder();
        private final Map<String, Statement.Parameter> parameters = new LinkedHashMap<>();

        private Builder(final boolean call) {
            this.call = call;
        }

        public Builder append(final String text) {
            sql.append(text);
            return this;
        }

        /**
         * A parameter declared by name alone is an IN String.
         */
        public Builder parameter(final String name) {
            return parameter(name, String.class);
        }

        public Builder parameter(final String name, final Class<?> type) {
            return parameter(name, type, ParameterAccess.IN);
        }

        public Builder parameter(final String name, final Class<?> type, final ParameterAccess access) {
            // Declaring a name again replaces its type and access but keeps its first position,
            // because LinkedHashMap keeps the original insertion order.
            parameters.put(name, new Statement.Parameter(type, access));
            return this;
        }

        /**
         * The builder stays usable after build(): Statement copies the map, so later declarations
         * leave statements already built unchanged.
         */
        public Statement build() {
            return new Statement(call, sql.toString(), parameters);
        }
    }
}
