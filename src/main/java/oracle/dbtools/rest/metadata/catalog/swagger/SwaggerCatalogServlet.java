/*
 * Lists published REST modules as a paged catalog and imports OpenAPI documents sent by POST. The
 * collection listing is handed to CatalogServletBase, which gets the timer, paginator, paging
 * metadata and read-only collection settings, and obtains its rows through collectionQuery. POST
 * reads the whole body and passes it, with the request context path, to SwaggerImport. The
 * returned text is streamed back as SQL content, and an empty or unparseable body becomes a bad
 * request.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.JsonException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.RestServicesMessages;
import oracle.dbtools.rest.metadata.catalog.CatalogServletBase;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.swagger.SwaggerImport;

@Provides(HttpServlet.class)
@Dispatches({ @PathTemplate("/open-api-catalog/") })
@PageSize(25)
@Accepts({ "application/openapi+json", "application/vnd.oai.openapi+json;version=3.0", "application/json" })
public class SwaggerCatalogServlet extends CatalogServletBase {
    // The timer built from this point in the constructor is given to the base class to time
    // catalog requests.
    private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Open-API Catalog");
    // The first half returns every published module. The second half returns one distinct row per
    // published service whose module id appears in user_ords_objects. Both halves yield id, name
    // and base path, and UNION also drops rows repeated between them.
    private static final String MODULES_AND_OBJECTS = ""
            // Modules
            + "select id, name, uri_prefix base_path " + "from ORDS_METADATA.user_ords_modules "
            + "where status = 'PUBLISHED' "
            // Object services
            + "UNION "
            + "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ distinct s.module_id id, s.name, "
            + "s.base_path " + "from ORDS_METADATA.user_ords_services s, ORDS_METADATA.user_ords_objects m "
            + "where s.module_id = m.id AND s.status = 'PUBLISHED'";

    // Item-offset paging with a limit of 25, matching the @PageSize annotation. It is used both to
    // wrap the query in the constructor and as the base class's paging metadata.
    private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25L,
            PaginationStrategy.ITEM_OFFSET);

    private final Connection conn;
    private final JDBCStatements jdbc;
    private final Statement stmt;

    private final IOStreams streams;

    @Inject
    SwaggerCatalogServlet(
            final @Named("ords") Connection conn,
            final JDBCStatements jdbc,
            final Statements stmts,
            final ExecutionTimers timers,
            final JDBCPagination pagination,
            final JDBCCollectionResources resources,
            final IOStreams streams) {
        super(timers.timer(METADATA_CATALOG), pagination, PAGING,
                resources.collection()
                        .hasMetadata(false)
                        .editable(false)
                        .itemFilter(new SwaggerResource())
                        .pageSize(PAGING.limit())
                        .pageSize(0L)
                        .build());
        this.conn = conn;
        this.jdbc = jdbc;
        // The union query is built and paginated once here, so collectionQuery only has to pair
        // this shared statement with the injected connection on each call.
        final Statement stmt = stmts.query()
                .append(MODULES_AND_OBJECTS)
                .build();
        this.stmt = pagination.paginate(stmt, PAGING);
        this.streams = streams;
    }
    
    @Override
    protected BindableQuery collectionQuery() throws SQLException {
        // Returns the paginated catalog query on the injected "ords" connection for the base class
        // to bind and run.
        return jdbc.query(conn, stmt);
    }
    
    // Only callers holding the built-in Authenticated privilege may import a document.
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    protected void doPost(
            final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException, IOException {

        // The full body is read into memory. A null or empty string is rejected before the
        // importer is created.
        final String body = streams.asString(req.getInputStream());
        if (body == null || "".equals(body)) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "EmptyPayload", "")));
        }
        
        final SwaggerImport importer = new SwaggerImport();
        try {
            // The importer turns the OpenAPI text and the request context path into SQL text,
            // which is written back unchanged.
            final String callTemplate = importer.importSwagger(body, req.getContextPath());
            
            // The content type must be set before any body bytes are copied, because headers
            // cannot change once the response is committed.
            resp.setContentType(ContentTypes.SQL.mediaType());
            streams.copy(StreamCopy.toInputStream(callTemplate), resp.getOutputStream());
            
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.flushBuffer();
        } catch (NullPointerException | JsonException nex) {
            throw new BadRequestException(Reason.reason("request", new TranslatableMessage(RestServicesMessages.class, "InvalidFormatException", "")));
        }
    }

    private static final long serialVersionUID = -5436168166101826043L;
}
