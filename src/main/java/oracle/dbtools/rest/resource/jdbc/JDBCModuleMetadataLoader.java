/*
 * Finds the REST modules whose base path is a prefix of the request path, and turns their
 * published templates and handlers into dispatch metadata. candidates runs one query ordered by
 * module, template and handler, and walks the rows as a control break. A new template id flushes
 * the handlers collected so far through addTemplate, and a new module id also wraps the finished
 * module in a JDBCDispatchMetaData. The current ids, both builders, the handler list and the
 * resource type are the state carried from row to row. A final flush after the loop emits the last
 * template and module.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * JDBC Resource module metadata loader
 * 
 */
@Provides
public class JDBCModuleMetadataLoader implements ResourceModuleLoader {
    /**
     * The stored base path is trimmed of outer slashes, wrapped in single slashes and any double
     * slash collapsed, and instr(...) = 1 requires the request path to start with it. For example,
     * 'hr/' becomes '/hr/', which matches '/hr/employees/'. The order by clause is what lets
     * candidates group consecutive rows by module and template.
     */
    private static final String CANDIDATES = ""
            // Candidate / path-matching modules
            + "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ module_id, template_id, base_path, pattern, "
            + "priority, privilege_name, upper(method) method, handler_id, source_type, items_per_page, "
            + "pre_hook, source source_head "
            + "from ords_metadata.user_ords_services "
            + "where status = 'PUBLISHED' "
            + "and instr(:path,replace('/' || trim(both '/' from nvl(base_path,'')) || '/', '//','/'),1) = 1 "
            // Rows are returned in module id order.
            + "order by module_id, template_id, handler_id";
    
    /**
     * Matches one segment without slashes followed by a slash and a positive integer with no
     * leading zero. For example, 'proc/2' matches, while 'proc/0', 'proc' and 'a/b/1' do not.
     */
    private static final Pattern OVERLOADED_METHOD = Pattern.compile("^[^/]+/[1-9][0-9]*$");
    
    // SQL state reported when the metadata table or view does not exist
    private static final String TABLE_VIEW_NOT_FOUND = "42X05";

    private final Statement candidates;
    private final Connection conn;
    private final JDBCDispatchHooks hooks;
    private final JDBCStatements jdbc;
    private final ServletRequests requests;
    
    private final ResourceGenerators resourceGenerators;
    
    private final ResourceModulePatterns routes;

    @Inject
    JDBCModuleMetadataLoader(
            final @Named("ords") Connection conn,
            final Statements stmts,
            final JDBCStatements jdbc,
            final ResourceModulePatterns routes,
            final ServletRequests requests,
            final JDBCDispatchHooks hooks,
            final ResourceGenerators resourceGenerators) {
        this.conn = conn;
        this.candidates = stmts.query()
                .append(CANDIDATES)
                .build();
        this.jdbc = jdbc;
        this.routes = routes;
        this.requests = requests;
        this.hooks = hooks;
        this.resourceGenerators = resourceGenerators;
    }

    @SuppressWarnings("unused")
    @Override
    public Iterable<Dispatchable<ServletRequest>> candidates(final ServletRequest req) {
        // The request path info is the value bound to :path and compared against each base path.
        final String path = path(req);

        // The resource type is decided per module. It is reset for each new module and raised to
        // USER_ENABLED_RESOURCE once any of that module's rows has an object generator source
        // type.
        DispatchableResourceType resourceType = DispatchableResourceType.USER_DEFINED_RESOURCE;
        final List<Dispatchable<ServletRequest>> modules = new ArrayList<>();

        // The ids start as null, so moduleId.equals(null) is false and the first row always opens
        // a new module and template.
        Number currentModuleId = null;
        Number currentTemplateId = null;
        DispatchMetaData.Builder moduleMetadata = null;
        PathTemplateMetaData.Builder templateMetadata = null;
        // This single list is reused for every template. It is cleared only after addTemplate has
        // consumed it.
        List<ServiceRow> handlerMetadata = new ArrayList<>();
        try (BindableQuery query = jdbc.query(conn, candidates)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("path", path);
            query.bind(params);

            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    final String basePath = rs.getString("base_path");
                    final String pattern = rs.getString("pattern");
                    final Number moduleId = (Number) rs.getObject("module_id");
                    final Number templateId = (Number) rs.getObject("template_id");
                    final String sourceType = rs.getString("source_type");

                    // The overload check applies only to object/execute rows that have a pattern.
                    if (sourceType != null && "object/execute".equals(sourceType) && pattern != null) {
                        final Matcher m = OVERLOADED_METHOD.matcher(pattern);
                        if (m.matches()) {
                            // Overloaded procedure entries are skipped
                            continue;
                        }
                    }

                    // For example, the (module, template) rows (1,10), (1,10), (1,11), (2,10)
                    // give: row 3 opens a new template, and row 4 opens both, because a new module
                    // always counts as a new template even when the template id repeats.
                    final boolean nextModule = !moduleId.equals(currentModuleId);
                    final boolean nextTemplate = nextModule || !templateId.equals(currentTemplateId);

                    // This block must run before the module block. The flushed template is then
                    // still added to the previous module's builder, and the handler list is
                    // emptied before the current row's handler is appended.
                    if (nextTemplate) {
                        addTemplate(moduleMetadata, templateMetadata, handlerMetadata);

                        currentTemplateId = templateId;
                        final RoutePattern route = routes.servicePattern(basePath, pattern);
                        templateMetadata = PathTemplateMetaData.builder(route);
                        
                        handlerMetadata.clear();
                    }

                    // The previous module is built with its own resource type before that type is
                    // reset. Privilege and pre-hook are read only from a module's first row, so
                    // values on its later rows are ignored.
                    if (nextModule) {
                        if (moduleMetadata != null) {
                            modules.add(new JDBCDispatchMetaData(requests, moduleMetadata.type(resourceType).build()));
                        }

                        currentModuleId = moduleId;
                        moduleMetadata = DispatchMetaData.builder();
                        resourceType = DispatchableResourceType.USER_DEFINED_RESOURCE;
                        moduleMetadata.handle(moduleId);

                        final String privilege = rs.getString("privilege_name");
                        if (privilege != null) {
                            moduleMetadata.requiresPrivilege(privilege);
                        }

                        final String preHook = rs.getString("pre_hook");
                        if (preHook != null) {
                            final DispatchHook hook = hooks.dispatchHook(preHook);
                            moduleMetadata.hook(hook);
                        }
                    }

                    final String method = rs.getString("method");
                    final Number handlerId = (Number) rs.getObject("handler_id");
                    
                    // A single object-generator row marks the whole module as user-enabled.
                    if (BuiltInResourceGenerators.isObjectGenerator(sourceType)) {
                        resourceType = DispatchableResourceType.USER_ENABLED_RESOURCE;
                    }
                    
                    // source_head may come back as a CLOB or as another type. A CLOB is read only
                    // up to its first 255 characters and is closed in the finally block, and an
                    // empty CLOB gives "". A null value leaves the single-space default.
                    final Object sourceHeadValue = rs.getObject("source_head");
                    String sourceStr = " ";
                    if (sourceHeadValue instanceof Clob) {
                        final Clob sourceHeadClob = (Clob) sourceHeadValue;
                        try {
                            if (sourceHeadClob.length() != 0) {
                                sourceStr = sourceHeadClob.getSubString(1, 255);
                            } else {
                                sourceStr = "";
                            }
                        } finally {
                            Closeables.close(sourceHeadClob);
                        }
                    } else if (sourceHeadValue != null) {
                        sourceStr = sourceHeadValue.toString();
                    }

                    final String sourceHead = sourceStr;
                    
                    // The page size comes from items_per_page, and the strategy from the generator
                    // registry for this source type.
                    final PaginationMetadata pagination = pagination(sourceType, rs);
                    handlerMetadata.add(new ServiceRow(moduleId, templateId, handlerId, method, sourceType, pagination, sourceHead));
                }
                
                // This flush emits the last template. When the query returns no rows, both
                // builders stay null, nothing is added and modules stays empty.
                addTemplate(moduleMetadata, templateMetadata, handlerMetadata);
                
                if (moduleMetadata != null) {
                    moduleMetadata.type(resourceType);
                    modules.add(new JDBCDispatchMetaData(requests, moduleMetadata.build()));
                }
            }
        } catch (final SQLException e) {
            // Other SQL states, and a missing table on Oracle, are converted by
            // JDBCServletResponseExceptions and thrown.
            if (TABLE_VIEW_NOT_FOUND.equals(e.getSQLState())) {
                // On non-Oracle databases a missing metadata table means there are no candidates
                if (!ConnectionType.ORACLE.matches(conn)) {
                    return Iterables.empty();
                }
            }

            throw JDBCServletResponseExceptions.handle(e);
        }

        return modules;
    }

    /**
     * Does nothing until a module, a template and at least one handler exist, for example on the
     * first row. One editable flag is computed for the whole template, so a template with GET and
     * POST handlers marks its GET handler editable too. Each handler then becomes a MethodMetaData
     * with its own page size and pagination type, and the template, open to any authentication
     * scheme, is attached to the module.
     */
    private void addTemplate(final DispatchMetaData.Builder moduleMetadata, PathTemplateMetaData.Builder templateMetadata, List<ServiceRow> handlerMetadata) {
        if (moduleMetadata != null && templateMetadata != null && !NullOrEmpty.nullOrEmpty(handlerMetadata)) {
            // The template is built here only to get its route pattern, which every
            // chosen-resource handle shares.
            final RoutePattern pattern = templateMetadata.build().pattern();
            
            // The template is editable if any handler is not a read method
            Boolean editable = Boolean.FALSE;            
            for (final ServiceRow handler : handlerMetadata) {
                if (!HttpMethod.isRead(handler.method)) {
                    editable = Boolean.TRUE;
                }
            }
            
            for (final ServiceRow handler : handlerMetadata) {
                final JDBCChosenResource handle = new JDBCChosenResourceImpl(handler, pattern, editable);
                // The long pagination limit is narrowed to int for the method's page size.
                final MethodMetaData method = MethodMetaData.builder(handler.method)
                        .pageSize((int)handler.pagination.limit())
                        .handle(handle)
                        .pagination(handler.pagination.type())
                        .build();

                templateMetadata.add(method);
            }
            
            templateMetadata.authScheme(HTTPAuthenticationScheme.ANY);

            moduleMetadata.pathTemplate(templateMetadata.build());
        }
    }

    private PaginationMetadata pagination(final String generatorType, final ResultSet rs) throws SQLException {
        final int limit = rs.getInt("items_per_page");
        // getInt returns 0 when items_per_page is SQL NULL, so such handlers get a limit of 0.
        final PaginationStrategy type = resourceGenerators.paginationStrategy(generatorType);
        return new PaginationMetadataImpl(limit, type);
    }
    
    private String path(final ServletRequest req) {
        // The request must be an HttpServletRequest, or this cast fails.
        final UriRequest uri = UriRequest.uriRequest((HttpServletRequest) req);
        return uri.getPathInfo();
    }
}
