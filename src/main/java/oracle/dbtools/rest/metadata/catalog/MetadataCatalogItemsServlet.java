/*
 * Answers GET requests for one published service under the metadata catalog path. doGet rebuilds a
 * path from the template's captured "path" parameter. service scans every published GET service,
 * rebuilds each route pattern and compares it with that path; the first match decides the service
 * type. Module services run the handler query and pass the rows to a JDBC item resource. Object
 * services run the column query and write name, primary keys, members and links as JSON directly.
 * All queries share the one injected connection and the statements built once in the constructor;
 * an unmatched path ends in NotFoundException.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCItemResource;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * <p>
 * Provides management for the metadata catalog for a particular
 * RESTful Service.
 * </p>
 */
@Provides
@Dispatches(
    {
        // The trailing ":path*" captures the rest of the request path, which doGet reads back as
        // the "path" parameter. MetadataCatalogServlet declares the bare "/metadata-catalog/"
        // template.
        @PathTemplate("/metadata-catalog/:path*"),
    })
public class MetadataCatalogItemsServlet extends HttpServlet {

    /**
     * <p>
     * The candidate service query.
     * </p>
     */
    private final Statement candidate;

    /**
     * <p>
     * The JDBC connection.
     * </p>
     */
    private final Connection conn;

    /**
     * <p>
     * The item.
     * </p>
     */
    private final JDBCItemResource item;

    /**
     * <p>
     * The JDBC statements provider.
     * </p>
     */
    private final JDBCStatements jdbc;

    /**
     * <p>
     * The JSON streams.
     * </p>
     */
    private final JSONStreams json;

    /**
     * <p>
     * The catalog hyperlink manager.
     * </p>
     */
    private final CatalogHyperlinks links = new CatalogHyperlinks();

    /**
     * <p>
     * The module service query.
     * </p>
     */
    private final Statement module;

    /**
     * <p>
     * The object query.
     * </p>
     */
    private final Statement object;

    /**
     * <p>
     * The path template manager.
     * </p>
     */
    private final PathTemplates paths;

    /**
     * <p>
     * The module pattern manager.
     * </p>
     */
    private final ResourceModulePatterns routes;

    /**
     * <p>
     * The SQL query for a service candidate.
     * </p>
     */
   private static final String CANDIDATES = "select " +
        "/*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ " +
        "name, base_path, pattern, source_type, handler_id " +
        "from ORDS_METADATA.user_ords_services " +
        "where method = 'GET' " +
        "and status = 'PUBLISHED' " +
        "order by base_path, pattern";

    /**
     * <p>
     * The SQL query for a module service.
     * </p>
     */
    private static final String MODULE = "select m.uri_prefix base_path, t.uri_template pattern " +
        "from ORDS_METADATA.user_ords_handlers h, ORDS_METADATA.user_ords_templates t, ORDS_METADATA.user_ords_modules m " +
        "where h.id = :id and h.template_id = t.id and t.module_id = m.id";

    /**
     * <p>
     * The SQL query for an object service.
     * </p>
     */
     private static final String OBJECT = "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ t.column_name, t.data_type, (SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ count(*) " +
         "FROM user_cons_columns cc, user_constraints c " +
         "WHERE c.constraint_type = 'P' " +
         "AND cc.table_name = t.table_name " +
         "AND cc.column_name = t.column_name " +
         "AND c.constraint_name = cc.constraint_name) is_pk_field " +
         "FROM user_tab_columns t, ORDS_METADATA.user_ords_enabled_objects o " +
         "WHERE t.table_name = o.parsing_object " +
         "AND o.id = :id " +
         "order by t.column_id";

    /**
     * <p>
     * The Java serialisation identifier.
     * </p>
     */
    private static final long serialVersionUID = 653007099592405407L;

    /**
     * <p>
     * Constructs a new instance.
     * </p>
     *
     * @param conn A JDBC connection.
     * @param jdbc The JDBC statements provider.
     * @param stmts The statement handlers provider.
     * @param routes The resource module patterns provider.
     * @param paths The path templates provider.
     * @param resources The JDBC collection resources provider.
     * @param json The JSON streams provider.
     */
    @Inject
    public MetadataCatalogItemsServlet(@Named("ords") final Connection conn, final JDBCStatements jdbc, final Statements stmts, final ResourceModulePatterns routes, final PathTemplates paths, final JDBCCollectionResources resources, final JSONStreams json) {
        this.conn = conn;
        this.jdbc = jdbc;
        // Built once and reused on every request. The module and object statements declare their
        // :id bind as Number, matching the Number that service reads from handler_id.
        this.candidate = stmts.query().append(CANDIDATES).build();
        this.module = stmts.query().append(MODULE).parameter("id", Number.class).build();
        this.object = stmts.query().append(OBJECT).parameter("id", Number.class).build();
        this.routes = routes;
        this.paths = paths;
        // Only module() uses this resource. Its rows are filtered by ConcreteResource, and its
        // parent link points at the metadata catalog root.
        this.item = resources.item()
            .itemFilter(new ConcreteResource(routes))
            .parent(this.links.metadataCatalog())
            .build();
        this.json = json;
    }

    /**
     * <p>
     * Handles the HTTP GET method for the servlet.
     * </p>
     *
     * @param request The HTTPServletRequest servlet request.
     * @param response The HTTPServletResponse servlet response.
     * @throws ServletException The exception in the case of a reason
     *             why the GET request could not be met.
     * @throws IOException The exception for an I/O problem.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // The captured parameter has no leading slash, so one is added before comparing it with
        // route patterns. For example, a captured "hr/emp/" is compared as "/hr/emp/".
        final String path = "/" + this.paths.matchedTemplate(request).parameters().get("path");
        final Service service = this.service(path);
        if (service == null) {
            throw new NotFoundException();
        } else {
            // Both object types go to the column-describing path; everything else, which here
            // means MODULE, goes through the generic item resource.
            switch (service.type) {
                case OBJECT_ITEM:
                case OBJECT_COLLECTION:
                    object(request, response, service);
                    break;
                default:
                    module(request, response, service);
                    break;
            }
        }
    }

    /**
     * <p>
     * Handles a module service query and generation.
     * </p>
     *
     * @param request The HTTPServletRequest servlet request.
     * @param response The HTTPServletResponse servlet response.
     * @throws IOException The exception in the case of an I/O
     *             problem.
     */
    private void module(final HttpServletRequest request, final HttpServletResponse response, final Service service) throws IOException {
        // Try-with-resources closes the query and its result set; the shared connection stays open
        // for later requests.
        try (BindableQuery query = this.jdbc.query(this.conn, this.module)) {
            final ImmutableMap<String, Object> parameters = Immutables.maps().<String, Object>builder()
                .add("id", service.id)
                .build();
            query.bind(parameters);
            try (final ResultSet rs = query.executeQuery()) {
                response.setContentType(ContentTypes.JSON.mediaType());
                // The content type is set before generate writes the body, because headers cannot
                // change once the response is committed. The rows supply base_path and pattern for
                // the handler's module and template.
                this.item.generate(request, response, rs);
            }
        } catch (SQLException exception) {
            // SQLException is checked and cannot pass through doGet unchanged, so it is converted
            // into the exception that handle returns and rethrown.
            throw JDBCServletResponseExceptions.handle(exception);
        }
    }

    /**
     * <p>
     * Handles an object service query and generation.
     * </p>
     *
     * @param request The HTTPServletRequest servlet request.
     * @param response The HTTPServletResponse servlet response.
     * @throws IOException The exception in the case of an I/O
     *             problem.
     */
    private void object(final HttpServletRequest request, final HttpServletResponse response, final Service service) throws IOException {
        // primaryKeys and members keep the query's column_id order. A LinkedHashMap is used so
        // members are written in table-column order.
        final List<String> primaryKeys = new ArrayList<>();
        final Map<String, String> members = new LinkedHashMap<>();
        Map<String, String> memberAliasing = new HashMap<>();
        try (final BindableQuery query = this.jdbc.query(this.conn, this.object)) {
            final ImmutableMap<String, Object> parameters = Immutables.maps().<String, Object>builder()
                .add("id", service.id)
                .build();
            query.bind(parameters);
            try (final ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    String column = rs.getString("column_name");
                    // Each column name is registered with a null placeholder. The whole map is
                    // replaced later by the alias generator's output.
                    memberAliasing.put(column, null);
                    String datatype = rs.getString("data_type");
                    int isPK = rs.getInt("is_pk_field");
                    // is_pk_field counts primary-key constraint rows that contain this column, so
                    // any count above zero marks a key column. With a composite key of ORDER_ID
                    // and LINE_NO, both are listed in column order.
                    if(isPK>0) {
                      primaryKeys.add(column);
                    }
                    members.put(column,datatype);
                }
                // Runs once, after every column has been collected, so the generator sees the full
                // set of names at the same time.
                memberAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, memberAliasing);
            }
        } catch (SQLException exception) {
            throw JDBCServletResponseExceptions.handle(exception);
        }
        final UriRequest uri = UriRequest.uriRequest(request);
        final String path = service.path;
        // For an item, service.path is the path derived by isItemMetadata rather than the request
        // path, so the canonical link points at the route pattern.
        final boolean isItem = ServiceType.OBJECT_ITEM == service.type;
        response.setContentType(ContentTypes.JSON.mediaType());
        // The writer is obtained after setContentType so that the JSON content type, and any
        // charset it carries, applies to the writer.
        final JSONWriter json = this.json.jsonWriter(response.getWriter());
        json.startObject();
        json.property("name", service.name);
        json.propertyName("primarykey");
        json.startArray();
        for(String primaryKey : primaryKeys){
          // Keys are written through the same alias map as the members below, so each primary-key
          // entry matches a member name.
          json.value(AliasingGenerator.getAlias(memberAliasing,primaryKey));
        }
        json.endArray();
        json.propertyName("members");
        json.startArray();
        for (Map.Entry<String, String> member : members.entrySet()) {
            json.startObject();
            json.property("name", AliasingGenerator.getAlias(memberAliasing,member.getKey()));
            json.property("type", member.getValue());
            json.endObject();
        }
        json.endArray();
        json.propertyName("links");
        json.startArray();
        json.startObject();
        json.property("rel", "collection");
        json.property("href", uri.resolveLocation(this.links.metadataCatalog()));
        json.property("mediaType", ContentTypes.JSON.mediaType());
        json.endObject();
        json.startObject();
        json.property("rel", "canonical");
        json.property("href", uri.resolveLocation(this.links.metadataCatalog(path, isItem)));
        json.property("mediaType", ContentTypes.JSON.mediaType());
        json.endObject();
        json.startObject();
        json.property("rel", "alternate");
        json.property("href", uri.resolveLocation(this.links.openApiCatalog(service.basePath)));
        json.property("mediaType", ContentTypes.OPEN_API_JSON.mediaType());
        json.endObject();
        // Only collections get a "describes" link; an item request ends after the alternate
        // OpenAPI link.
        if (! isItem) {
            json.startObject();
            json.property("rel", "describes");
            json.property("href", uri.resolveLocation(this.links.describes(path)));
            json.endObject();
        }
        json.endArray();
        json.endObject();
        // Flushing pushes the buffered JSON into the response writer before the method returns.
        json.flush();
    }

    /**
     * <p>
     * Returns the existence, type and associated route of an entity
     * metadata.
     * </p>
     *
     * @param path A route.
     * @return The service, or <code>null</code> if no published
     *         service matches the route.
     */
    private Service service(final String path) {
        // Every published GET service is scanned in base_path and pattern order, and the first
        // match is returned, so that order settles which service wins when two route patterns are
        // equal.
        try (final BindableQuery query = this.jdbc.query(this.conn, this.candidate)) {
            try (final ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    final String basePath = rs.getString("base_path");
                    final String pattern = rs.getString("pattern");
                    // The comparisons below use exact string equality with the request path, not
                    // template matching. A route only matches when the request spells out the
                    // pattern text itself.
                    final String routePattern = this.routes.servicePattern(basePath, pattern).toString();
                    // Depends only on the request path, so it gives the same result on every row.
                    // A non-null value is the route that an item-metadata path refers to.
                    final String itemObjectPath = this.links.isItemMetadata(path);
                    final String name = rs.getString("name");
                    final Number id = (Number) rs.getObject("handler_id");
                    final String sourceType = rs.getString("source_type");
                    final boolean isObjectResource = BuiltInResourceGenerators.isObjectGenerator(sourceType);
                    if (isObjectResource) {
                        // A collection matches only when the path is not item metadata. Otherwise
                        // the derived item path is compared with the route, which gives an
                        // OBJECT_ITEM with that derived path.
                        if (itemObjectPath == null && routePattern.equals(path)) {
                            return new Service(ServiceType.OBJECT_COLLECTION, name, basePath, path, id);
                        } else if (routePattern.equals(itemObjectPath)) {
                            return new Service(ServiceType.OBJECT_ITEM, name, basePath, itemObjectPath, id);
                        }
                    } else if (routePattern.equals(path)) {
                        return new Service(ServiceType.MODULE, name, basePath, path, id);
                    }
                }
            }
        } catch (SQLException exception) {
            throw JDBCServletResponseExceptions.handle(exception);
        }
        // No row matched, so doGet answers with NotFoundException.
        return null;
    }

    /**
     * <p>
     * The service.
     * </p>
     */
    private static class Service {

        /**
         * <p>
         * The identifier.
         * </p>
         */
        final Number id;

        /**
         * <p>
         * The name.
         * </p>
         */
        final String name;

        /**
         * <p>
         * The path.
         * </p>
         */
        final String path;

        /**
         * <p>
         * The base path.
         * </p>
         */
        final String basePath;

        /**
         * <p>
         * The type.
         * </p>
         */
        final ServiceType type;

        /**
         * <p>
         * Constructs a non-null instance.
         * </p>
         *
         * @param type The type.
         * @param name The name.
         * @param basePath The base path.
         * @param path The path.
         * @param id The identifier.
         */
        Service(final ServiceType type, final String name, final String basePath, final String path, final Number id) {
            // Holds the matched service as an immutable value. path holds the request path for
            // modules and collections, and the derived path for items.
            this.type = type;
            this.name = name;
            this.basePath = basePath;
            this.path = path;
            this.id = id;
        }

    }

    /**
     * <p>
     * Enumerates the types of service.
     * </p>
     */
    private enum ServiceType {

        /**
         * <p>
         * A module.
         * </p>
         */
        MODULE,

        /**
         * <p>
         * An object collection.
         * </p>
         */
        OBJECT_COLLECTION,

        /**
         * <p>
         * An object item.
         * </p>
         */
        OBJECT_ITEM,

    }

}
