/*
 * Lists the published GET services as a paginated collection at the catalog root. The constructor
 * gives CatalogServletBase a timer, the pagination handler and a collection resource, and wraps
 * the candidate query for item-offset paging. collectionQuery then binds the wrapped statement to
 * the injected connection whenever the base class needs a page. The paging metadata asks for 25
 * items per page.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * <p>
 * Provides a list of the services that have been published.
 * </p>
 */
@Provides(
    {
        // Registered as an HttpServlet so the dispatcher can route the root template to it.
        HttpServlet.class,
    })
@Dispatches(
    {
        // Only the bare catalog root matches here; deeper paths go to
        // MetadataCatalogItemsServlet's ":path*" template.
        @PathTemplate("/metadata-catalog/"),
    })
@PageSize(25)
public class MetadataCatalogServlet extends CatalogServletBase {

    /**
     * <p>
     * The JDBC connection.
     * </p>
     */
    private final Connection conn;

    /**
     * <p>
     * The JDBC statements provider.
     * </p>
     */
    private final JDBCStatements jdbc;

    /**
     * <p>
     * The SQL resource query.
     * </p>
     */
    private final Statement stmt;

    /**
     * <p>
     * The SQL query for services candidates.
     * </p>
     */
    private static final String CANDIDATES = "select " +
        "/*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
        "name, base_path, pattern, source_type " +
        "from ords_metadata.user_ords_services " +
        "where method = 'GET' and status = 'PUBLISHED' " +
        "order by base_path, pattern";

    /**
     * <p>
     * Serialisation identifier.
     * </p>
     */
    private static final long serialVersionUID = 9034532084542042569L;

    /**
     * <p>
     * Constructs a non-null instance.
     * </p>
     *
     * @param conn A JDBC connection.
     * @param jdbc The JDBC statements provider.
     * @param stmts The statement handlers provider.
     * @param timers The execution timers provider.
     * @param routes The resource module patterns provider.
     * @param pagination The pagination handler.
     * @param resources The resources.
     */
    @Inject
    MetadataCatalogServlet(@Named("ords") final Connection conn, final JDBCStatements jdbc, final Statements stmts, final ExecutionTimers timers, final ResourceModulePatterns routes, final JDBCPagination pagination, final JDBCCollectionResources resources) {
        // PAGING and METADATA_CATALOG are static, so they are already initialised when this super
        // call runs, even though they are declared further down. The collection omits metadata, is
        // read-only, and filters items with ConcreteResource, as the item servlet does.
        super(timers.timer(METADATA_CATALOG), pagination, PAGING, resources.collection()
            .hasMetadata(false)
            .editable(false)
            .pageSize(PAGING.limit())
            .itemFilter(new ConcreteResource(routes))
            .pageSize(0L)
            .build());
        this.conn = conn;
        this.jdbc = jdbc;
        // The plain query is not kept. Only the paginated form built from it is stored, so every
        // execution pages by item offset according to PAGING.
        final Statement stmt = stmts.query().append(CANDIDATES).build();
        this.stmt = pagination.paginate(stmt, PAGING);
    }

    /** {@inheritDoc} */
    @Override
    protected BindableQuery collectionQuery() throws SQLException {
        // A new bindable query is created on the shared connection for each call and returned
        // open; closing it is left to the caller.
        return this.jdbc.query(this.conn, this.stmt);
    }

    /**
     * <p>
     * Handler timing.
     * </p>
     */
    private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Metadata Catalog");

    /**
     * <p>
     * The pagination metadata.
     * </p>
     */
    private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25L, PaginationStrategy.ITEM_OFFSET);

}
