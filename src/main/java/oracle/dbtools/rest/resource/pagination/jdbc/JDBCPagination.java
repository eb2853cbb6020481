package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.inject.Inject;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Pages queries by item offset: the query is wrapped to skip <code>:offset</code> rows and fetch
 * <code>:fetch_rows</code>, one more than a page, so the caller can tell whether more follow.
 */
@Provides
public class JDBCPagination {
    public static final String OFFSET = "offset";
    public static final String FETCH_ROWS = "fetch_rows";

    private final Statements stmts;

    @Inject
    JDBCPagination(final Statements stmts) {
        this.stmts = stmts;
    }

    /**
     * @return <em>stmt</em> wrapped for item-offset paging, or <em>stmt</em> itself under any other strategy.
     */
    public Statement paginate(final Statement stmt, final PaginationMetadata pagination) {
        if (pagination.type() != PaginationStrategy.ITEM_OFFSET) {
            return stmt;
        }
        final Statements.Builder paged = stmts.query().append("select * from (").append(stmt.sql())
            .append(") q offset :" + OFFSET + " rows fetch next :" + FETCH_ROWS + " rows only");
        for (final Map.Entry<String, Statement.Parameter> p : stmt.parameters().entrySet()) {
            paged.parameter(p.getKey(), p.getValue().type(), p.getValue().access());
        }
        return paged.parameter(OFFSET, Long.class).parameter(FETCH_ROWS, Long.class).build();
    }

    /**
     * @return The binds of the paging of a page starting at <em>offset</em>.
     */
    public Map<String, Object> binds(final long offset, final PaginationMetadata pagination) {
        return Map.of(OFFSET, offset, FETCH_ROWS, pagination.limit() + 1);
    }
}
