/*
 * Serves REST module definitions as XML over HTTP, storing them through ORDS_METADATA PL/SQL calls
 * on one injected connection. A GET on the collection route hands a listing query to the resource
 * generator. A GET on the item route reads the module and its templates, handlers and parameters
 * in one query with nested cursors, rebuilds the tree and writes it as XML. POST creates the
 * module and then inserts templates, handlers and parameters parent-first. PUT updates the module,
 * which deletes its templates, and then re-inserts the templates from the body; DELETE removes the
 * module. Each mutating request ends with a commit on success or a rollback otherwise.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCItemDoesNotExistException;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceHandler;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModule;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModules;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceParameter;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceTemplate;

/**
 * Registered for two routes. The collection path takes GET and POST, and the item path with an :id
 * segment takes GET, PUT and DELETE. Request bodies use the APEX XML media type, and callers need
 * the ResourceModules privilege.
 */
@Provides
@Dispatches({@PathTemplate(name = "collection", value = "/rt/modules/", methods = {"GET", "POST"}),
        @PathTemplate(name = "item", value = "/rt/modules/:id", methods = {"GET", "PUT", "DELETE"})})
@Accepts("application/vnd.oracle.apex+xml")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
public class JDBCModules extends HttpServlet {

    // Selects one module row by the id bind, with three nested cursors in that same row: the
    // module's templates, its handlers joined through templates, and its parameters joined through
    // handlers and templates. getModule reads them as ResultSet objects in the order parameters,
    // handlers, templates, so each child list is grouped by its parent id before the parent is
    // built.
    private static final String MODULE_QUERY = 
      "SELECT m.*, "
    + "  CURSOR "
    + "  (SELECT t.* FROM ORDS_METADATA.user_ords_templates t WHERE t.module_id = m.id "
    + "  ) templates, "
    + "  CURSOR "
    + "  (SELECT h.* "
    + "  FROM ORDS_METADATA.user_ords_handlers h, "
    + "    ORDS_METADATA.user_ords_templates t "
    + "  WHERE h.template_id = t.id "
    + "  AND t.module_id     = m.id "
    + "  ) handlers, "
    + "  CURSOR "
    + "  (SELECT p.* "
    + "  FROM ORDS_METADATA.user_ords_parameters p, "
    + "    ORDS_METADATA.user_ords_handlers h, "
    + "    ORDS_METADATA.user_ords_templates t "
    + "  WHERE p.handler_id = h.id "
    + "  AND h.template_id  = t.id "
    + "  AND t.module_id    = m.id "
    + "  ) parameters "
    + "FROM ORDS_METADATA.user_ords_modules m where m.id = ?";    

    private static final long serialVersionUID = -656381649621138293L;
    
    // Prebuilt PL/SQL call definitions, shaped once in the constructor. Each use wraps one in a
    // BindableCall on conn and binds a fresh map of named values whose keys must match the
    // :placeholders.
    private final Statement addHandler;
    private final Statement addParameter;
    private final Statement addTemplate;
    // Listing query for the collection route: it aliases id as $self and name as title, ordered by
    // name, and getModules passes it to the generator.
    private final ResourceGeneratorMetadata collectionMetadata;
    // The single connection used by every query and call here. The mutating handlers finish each
    // request with an explicit commit or rollback on it.
    private final Connection conn;
    private final Statement createModule;
    private final Statement deleteModule;
    private final ResourceGenerators generators;
    // Turns a Statement definition into an executable BindableCall against conn.
    private final JDBCStatements jdbc;
    private final Statement updateModule;
    // Resolves which route matched a request and supplies its path parameters, including :id.
    private final PathTemplates pathTemplates;
    // Reads request bodies into module trees, supplies the builders used by getModule, and writes
    // the XML response and its content type.
    private final XMLResourceModules xml;
    
    // Receives the connection named ords and builds the listing metadata plus six call definitions
    // up front, so the request handlers only bind values and execute.
    @Inject
    JDBCModules(
            final PathTemplates pathTemplates,
            final ResourceGenerators generators,
            final @Named("ords") Connection conn,
            final XMLResourceModules xml,
            final JDBCStatements jdbc,
            final Statements stmts) {        
        this.pathTemplates = pathTemplates;
        this.generators = generators;
        this.conn = conn;
        this.xml = xml;
        this.jdbc = jdbc;
        
        this.collectionMetadata = 
            generators.builder().
            content("select id \"$self\", name \"title\" from ORDS_METADATA.user_ords_modules order by name").
            build();
        
        // Creates the module, then sets its allowed origins using the new id held in l_id. It
        // returns that id through the OUT parameter id, which createModule casts to BigDecimal.
        this.createModule =
            stmts.
            call().
            append(
                "declare l_id number; begin " +
                "l_id := ORDS_METADATA.ords_services.create_module(p_name => :name, p_uri_prefix => :uri_prefix, p_status => :status, p_items_per_page => :items_per_page); " +
                "ORDS_METADATA.ords_services.set_module_origins_allowed(p_module_id => l_id, p_origins_allowed => :origins_allowed); :id := l_id; " +
                "end;"
            ).
            parameter("name").
            parameter("uri_prefix").
            parameter("status").
            parameter("items_per_page", BigDecimal.class).
            parameter("id", BigDecimal.class, ParameterAccess.OUT).
            build();
        
        // Updates the module columns and origins, then deletes every template of the module. doPut
        // depends on that deletion, because it re-inserts all templates from the request body
        // instead of merging them, so templates absent from the body do not survive.
        this.updateModule =
            stmts.
            call().
            append(
                "begin " +
                "ORDS_METADATA.ords_services.update_module(p_id => :id, p_name => :name, p_uri_prefix => :uri_prefix, p_status => :status, p_items_per_page => :items_per_page); " +
                "ORDS_METADATA.ords_services.set_module_origins_allowed(p_module_id => :id, p_origins_allowed => :origins_allowed); " +
                "ORDS_METADATA.ords_services.delete_templates(p_module_id => :id); end;"
            ).
            parameter("id", BigDecimal.class).
            parameter("name").
            parameter("uri_prefix").
            parameter("status").
            parameter("items_per_page", BigDecimal.class).
            build();
        
        // Adds one template under module_id and returns its generated id through OUT id.
        // addTemplate supplies etag_type as NONE, HASH or QUERY.
        this.addTemplate =
            stmts.
            call().
            append(
                "declare l_id number; begin " +
                "l_id := ORDS_METADATA.ords_services.add_template(p_module_id => :module_id, p_etag_query => :etag_query, p_etag_type => :etag_type, p_uri_template => :uri_template , p_priority => :priority); " +
                ":id := l_id; end;"
            ).
            parameter("module_id", BigDecimal.class).
            parameter("etag_query").
            parameter("etag_type").            
            parameter("uri_template").
            parameter("priority", BigDecimal.class).
            parameter("id", BigDecimal.class, ParameterAccess.OUT).
            build();
        
        // Adds one handler under template_id and returns its id. source is declared as a Reader,
        // so the handler text is bound as character data rather than as a plain string.
        this.addHandler =
            stmts.
            call().
            append(
                "declare l_id number; begin " +
                "l_id := ORDS_METADATA.ords_services.add_handler(p_template_id => :template_id, p_source_type => :source_type, p_source => :source, p_method => :method, p_items_per_page => :items_per_page, p_mimes_allowed => :mimes_allowed); " +
                ":id := l_id; end;"
            ).
            parameter("template_id", BigDecimal.class).
            parameter("source_type").
            parameter("source", Reader.class).
            parameter("method").
            parameter("items_per_page", BigDecimal.class).
            parameter("mimes_allowed").
            parameter("id", BigDecimal.class, ParameterAccess.OUT).
            build();
        
    // Adds one parameter under handler_id; there is no OUT value, because parameters have no
    // children that need an id.
    this.addParameter =
            stmts.
            call().
            append(
                "declare l_id number; begin " +
                "l_id := ORDS_METADATA.ords_services.add_parameter(p_handler_id => :handler_id, p_source_type => :source_type, p_param_type => :param_type, p_name => :name , p_bind_variable_name => :bind_variable_name, p_access_method => :access_method); end;"
            ).
            parameter("handler_id", BigDecimal.class).
            parameter("source_type").
            parameter("param_type").
            parameter("name").
            parameter("bind_variable_name").
            parameter("access_method").
            build();
         
        // Deletes the module with the given id.
        this.deleteModule =
            stmts.
            call().
            append(
                "begin " +
                "ORDS_METADATA.ords_services.delete_module(p_id => :id); end;"
            ).
            parameter("id", BigDecimal.class).
            build();
    }
        
    // Parses the id before the try, so a non-numeric id fails as a bad request before any call
    // runs. success becomes true only after execute returns, so any SQLException leads to
    // rollback. An exception thrown from commit or rollback in the finally block supersedes any
    // exception from the try block.
    @Override
    protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {  
        // Will set this to true on success.
        boolean success = false;
        final BigDecimal id = id(request);
        try {
            try (BindableCall call = jdbc.call(conn, deleteModule)) {
                // The single map key must match the :id placeholder of deleteModule.
                call.bind(new LinkedHashMap<String, Object>() {{ put("id", id); }});
                call.execute();
                success = true;
                // 204 No Content: a successful delete returns no body.
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        } catch (final SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            // Commit or rollback the processing we've done.
            // Propagate any exception that we get from the rollback/commit.
            try {
                if (success) {
                    conn.commit();
                }
                else {
                    conn.rollback();
                }
            } catch (final SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }

    // Dispatches on the name of the matched path template. A name other than collection or item
    // falls through the switch, and nothing is written.
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {     
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        switch (matched.name()) {
            case "collection":
                getModules(request, response);
                break;
            case "item":
                getModule(request, response);
                break;
        }
    }

    // The whole XML body is parsed before the try, so a malformed body throws before any database
    // call and before the finally block that commits or rolls back.
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Will set this to true on success.
        boolean success = false;
        // Create the module with all of its templates, resource handlers and parameters...
        final XMLResourceModule module = xml.read(req.getInputStream());
        try {
            // The id returned here becomes the parent key for every template inserted next;
            // addTemplates needs it before it can add anything.
            final BigDecimal moduleId = createModule(module);
            addTemplates(moduleId, module.templates());
            // Set only after the whole tree has been inserted, so a failure on any template,
            // handler or parameter sends the finally block to rollback rather than commit.
            success = true;
            // item URI to the newly created module instance
            InternalHeaders.FORWARD.set(resp, moduleId.toPlainString());
            // 201 Created. The FORWARD header set just above uses toPlainString, which writes a
            // BigDecimal such as 1E+2 as 100 rather than in exponent form.
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } catch (final SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            Closeables.close(createModule);            
            // Commit or rollback the processing we've done.
            // Propagate any exception that we get from the rollback/commit.
            try {
                // Commits only when every insert succeeded; otherwise the rollback is meant to
                // discard the partly created module.
                if (success) {
                    conn.commit();
                }
                else {
                    conn.rollback();
                }
            } catch (final SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
    }
    
    // Parses the id first, so a non-numeric id is rejected before the body is read. updateModule
    // clears the existing templates, and addTemplates then inserts those from the body, all on the
    // same connection, before one commit or rollback.
    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final BigDecimal moduleId = id(request);
        
        // Will set this to true on success.
        boolean success = false;
        // Update the module and replace all of its templates, resource handlers and parameters...
        final XMLResourceModule module = xml.read(request.getInputStream());
        try {
            // Must run before addTemplates: the delete_templates step inside it would otherwise
            // remove the templates that were just added.
            updateModule(moduleId, module);
            addTemplates(moduleId, module.templates());
            success = true;
            // item URI of the updated module instance
            InternalHeaders.FORWARD.set(response, moduleId.toString());
            // 200 OK, with the module id placed in the FORWARD header just above.
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (final SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        } finally {
            try {
                Closeables.close(createModule);            
                // Commit or rollback the processing we've done.
                // Propagate any exception that we get from the rollback/commit.
                if (success) {
                    // Reached only when both the update and every insert returned without an
                    // SQLException.
                    conn.commit();
                }
                else {
                    conn.rollback();
                }
            } catch (final SQLException e) {
                throw JDBCServletResponseExceptions.handle(e);
            }
        }        
    }
    
    // Inserts one handler under templateId and returns its new id for its parameters. A null or
    // empty type becomes json/collection, and a null method becomes GET. A negative page size
    // binds null, while 0 is passed through. A null acceptable list binds null; otherwise the list
    // is joined with commas, so [text/plain, application/json] becomes
    // text/plain,application/json.
    private Number addHandler(final Number templateId, final XMLResourceHandler handler) throws SQLException {
        try (BindableCall call = jdbc.call(conn, addHandler)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("template_id", templateId);            
            // Default source type when the handler has none
            final String sourceType = NullOrEmpty.nullOrEmpty(handler.type()) ? "json/collection" : handler.type();
            params.put("source_type", sourceType);
            // Wrapped in a StringReader to match the Reader type declared for source in the call
            // definition.
            params.put("source", new StringReader(handler.content().text()));
            // Upper-cased either way, so a method written as post is stored as POST.
            params.put("method", handler.method() == null ? HttpMethod.GET.method().toUpperCase() : handler.method().toUpperCase());
            params.put("items_per_page", handler.pageSize() < 0 ? null : handler.pageSize());
            params.put("mimes_allowed", handler.acceptable() == null ? null : Iterables.join(handler.acceptable(), ","));
            call.bind(params);
            // The OUT value id is read from the execute result map and cast to Number.
            return (Number)call.execute().get("id");
        }
    }
    
    // Maps XML fields to the call's names crosswise: aliasing goes to name, and the XML name goes
    // to bind_variable_name. getModule maps them back the same way. The type is converted to a
    // database type name using the parameter's own type system.
    private void addParameter(final Number handlerId, final XMLResourceParameter parameter) throws SQLException {
        try (BindableCall call = jdbc.call(conn, addParameter)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("handler_id", handlerId);
            params.put("source_type", parameter.kind().toString());
            params.put("param_type", ResourceGeneratorParameter.Kind.databaseTypeName(parameter.type(), parameter.typeSystem()));
            params.put("name", parameter.aliasing());
            params.put("bind_variable_name", parameter.name());
            // The access value is upper-cased before binding; getModule parses it back with
            // ParameterAccess.value.
            params.put("access_method", parameter.access().toString().toUpperCase());
            call.bind(params);
            call.execute();
        }
    }
    
    // Inserts one template and returns its id. The etag is encoded in two columns: null gives
    // etag_type NONE with a null query, an empty string gives HASH with a null query, and any
    // other text gives QUERY with that text as the query. getModule reverses this exactly.
    private Number addTemplate(final Number moduleId, final XMLResourceTemplate template) throws SQLException {
        try (BindableCall call = jdbc.call(conn, addTemplate)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("module_id", moduleId);
            params.put("etag_query", NullOrEmpty.nullOrEmpty(template.etag()) ? null : template.etag());
            params.put("etag_type", template.etag() == null ? "NONE" : template.etag().isEmpty() ? "HASH" : "QUERY");
            params.put("uri_template", template.pattern());
            // The int priority is converted to BigDecimal to match the declared parameter type.
            params.put("priority", new BigDecimal(template.priority()));
            call.bind(params);
            return (Number)call.execute().get("id");
        }
    }
    
    // Walks the tree depth-first: each template is inserted before its handlers, and each handler
    // before its parameters, because each child call needs the id generated for its parent. An
    // empty templates iterable inserts nothing.
    private void addTemplates(final Number moduleId, final Iterable<? extends XMLResourceTemplate> templates) throws SQLException {
        for (final XMLResourceTemplate template: templates) {
            final Number templateId = addTemplate(moduleId, template);
            for (final XMLResourceHandler handler: template.handlers()) {
                final Number handlerId = addHandler(templateId, handler);
                for (final XMLResourceParameter parameter: handler.parameters()) {
                    addParameter(handlerId, parameter);
                }
            }
        }
    }
    
    // Binds the module fields: published maps to PUBLISHED, otherwise NOT_PUBLISHED. A page size
    // of zero or less binds 25, so -1 and 0 both become 25. Origins are bound only for a non-empty
    // list, joined by commas, so [a, b] becomes a,b.
    private BigDecimal createModule(final XMLResourceModule module) throws SQLException {
        try (BindableCall call = jdbc.call(conn, createModule)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("name", module.name());
            params.put("uri_prefix", module.uriPrefix());
            params.put("status", module.published() ? "PUBLISHED" : "NOT_PUBLISHED");
            // Explicit default:
            params.put("items_per_page", module.pageSize() > 0 ? new BigDecimal(module.pageSize()) : 25);
            if (!NullOrEmpty.nullOrEmpty(module.originsAllowed())) {
                params.put("origins_allowed", Iterables.join(module.originsAllowed(), ","));
            }
            call.bind(params);
            // The OUT id is cast to BigDecimal so that doPost can build the FORWARD header from
            // it.
            return (BigDecimal)call.execute().get("id");
        }
    }
    
    // Runs MODULE_QUERY for the path id; with no row it throws JDBCItemDoesNotExistException. It
    // builds the tree bottom-up: parameters grouped by handler_id, handlers grouped by template_id
    // with their parameters attached, templates with their handlers, and finally the module, which
    // is written as XML.
    private void getModule(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final BigDecimal id = id(request);
        try (PreparedStatement ps = conn.prepareStatement(MODULE_QUERY)) {
            ps.setBigDecimal(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new JDBCItemDoesNotExistException();
                }
                // Multimap of parameters keyed by their owning handler's id, filled before any
                // handler exists.
                final ImmutableMultiMap.Builder<Number, XMLResourceParameter> parameters = 
                Immutables.<Number, XMLResourceParameter>multiMaps().
                builder();                    
                try (ResultSet parameterSet = (ResultSet)rs.getObject("parameters")) {
                    while (parameterSet.next()) {
                        final XMLResourceParameter.Builder parameter = xml.<XMLResourceParameter>parameterBuilder();
                        parameter.name(parameterSet.getString("bind_variable_name"));
                        parameter.aliasing(parameterSet.getString("name"));
                        parameter.kind(ResourceGeneratorParameter.Kind.value(parameterSet.getString("source_type")));
                        parameter.access(ParameterAccess.value(parameterSet.getString("access_method")));
                        // The stored param_type is read back through the DATABASE type system, and
                        // typeSystem is set to match on the next line.
                        parameter.type(ResourceGeneratorParameter.Kind.databaseTypeName(parameterSet.getString("param_type"), ResourceParameter.TypeSystem.DATABASE));
                        parameter.typeSystem(ResourceParameter.TypeSystem.DATABASE);
                        final XMLResourceParameter param = parameter.build();
                        // The key comes from getBigDecimal on handler_id, the same kind of value
                        // that the handler loop reads from its id column for the lookup.
                        parameters.add(parameterSet.getBigDecimal("handler_id"), param); 
                    }    
                }
                final ImmutableMultiMap<Number, XMLResourceParameter> allParameters = parameters.build();
                final ImmutableMultiMap.Builder<Number, XMLResourceHandler> handlers = 
                  Immutables.<Number, XMLResourceHandler>multiMaps().
                  builder();                    
                try (ResultSet handlerSet = (ResultSet)rs.getObject("handlers")) {
                    while (handlerSet.next()) {
                        final Number handlerId = handlerSet.getBigDecimal("id");
                        final XMLResourceHandler.Builder handler = xml.<XMLResourceHandler>handlerBuilder();                            
                        handler.method(handlerSet.getString("method"));
                        handler.type(handlerSet.getString("source_type"));
                        // getInt returns 0 for SQL NULL, so a handler stored without a page size
                        // reads back as 0.
                        handler.pageSize(handlerSet.getInt("items_per_page"));
                        // Splits the comma-joined text stored by addHandler back into a list.
                        handler.acceptable(Text.commaDelimited(handlerSet.getString("mimes_allowed")));
                        handler.content(handlerSet.getString("source"));
                        // A handler with no parameters gets an empty or null collection here, and
                        // nothing is added to it.
                        final ImmutableCollection<XMLResourceParameter> handlerParameters = allParameters.values(handlerId);
                        if (!NullOrEmpty.nullOrEmpty(handlerParameters)) {
                            handler.add(handlerParameters);
                        }
                        // Grouped by template_id so that the template loop below can attach these
                        // handlers.
                        handlers.add(handlerSet.getBigDecimal("template_id"), handler.build());
                    }
                }
                final ImmutableMultiMap<Number, XMLResourceHandler> allHandlers = handlers.build();
                final List<XMLResourceTemplate> templates = new ArrayList<>();                    
                try (ResultSet templateSet = (ResultSet)rs.getObject("templates")) {
                    while (templateSet.next()) {
                        final Number templateId = templateSet.getBigDecimal("id");
                        final XMLResourceTemplate.Builder template = xml.<XMLResourceTemplate>templateBuilder();                            
                        template.pattern(templateSet.getString("uri_template"));                                                        
                        template.priority(templateSet.getInt("priority"));   
                        // Etag decoding
                        final String etagType = templateSet.getString("etag_type");
                        // Reverses the etag encoding in addTemplate: HASH gives an empty string,
                        // QUERY gives the stored query text, and anything else, including NONE or
                        // null, gives null.
                        if ("HASH".equals(etagType)) {
                            template.etag("");
                        } else if ("QUERY".equals(etagType)) {
                            template.etag(templateSet.getString("etag_query"));
                        } else {
                            template.etag(null);
                        }
                        // Templates whose id matches no handler group are built without handlers.
                        final ImmutableCollection<XMLResourceHandler> templateHandlers = allHandlers.values(templateId);
                        if (!NullOrEmpty.nullOrEmpty(templateHandlers)) {
                            template.add(templateHandlers);
                        }
                        templates.add(template.build());
                    }    
                }
                // Horrible workaround to establish whether pre-hook is supported
                final boolean hasPreHook = hasColumn("pre_hook", rs);
                final XMLResourceModule.Builder module = xml.<XMLResourceModule>moduleBuilder();
                module.name(rs.getString("name"));
                module.uriPrefix(rs.getString("uri_prefix"));                                        
                // As with handlers, getInt turns a NULL page size into 0.
                final int pageSize = rs.getInt("items_per_page");
                module.pageSize(pageSize);
                // true only when the result has a pre_hook column and that column holds a non-null
                // value in this row.
                if (hasPreHook) {
                    // Only set this if we have a column to hold it...
                    module.preHook(rs.getString("pre_hook"));
                }
                module.originsAllowed(Text.commaDelimited(rs.getString("origins_allowed")));
                final String status = rs.getString("status");
                // Any status other than PUBLISHED, including null, reads back as not published.
                if ("PUBLISHED".equals(status)) {
                    module.published(true);
                } else {
                    module.published(false);
                }
                module.add(templates);
                // Write out the metadata.
                response.setContentType(xml.contentType().mediaType());
                // The try-with-resources closes the response stream after the XML is written and
                // flushed.
                try (OutputStream out = response.getOutputStream()) {
                    xml.write(module.build(), out);                    
                    out.flush();
                }                    
            }
        } catch (final SQLException e) {
            throw JDBCServletResponseExceptions.handle(e);
        }
    }
    
    // Delegates to the json/query generator, which runs the listing query in collectionMetadata
    // against this request.
    private void getModules(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        generators.generate("json/query", collectionMetadata, request, response);
    }
        
    // Reads the :id parameter of the matched template as a BigDecimal, so "12" becomes 12. Text
    // such as "abc" raises NumberFormatException, which is turned into BadRequestException.
    private BigDecimal id(final HttpServletRequest request) {
        final PathTemplateMatch matched = pathTemplates.matchedTemplate(request);
        final MultiMap<String, String> params = matched.parameters();
        try {
            return new BigDecimal(params.get("id"));
        } catch (final NumberFormatException e) {
            throw new BadRequestException(e);
        }
    }

    // Scans the result metadata for a column name, ignoring case, and returns true only when the
    // column exists and the current row holds a non-null value there. For example, a PRE_HOOK
    // column that holds NULL gives false, and no such column also gives false. rs must already be
    // positioned on a row.
    protected boolean hasColumn(final String columnName, final ResultSet rs) throws SQLException {
        final ResultSetMetaData metaData = rs.getMetaData(); 
        // i runs from 0, and i+1 is used because JDBC numbers columns from 1.
        for (int i=0; i<metaData.getColumnCount(); i++) { 
            final String name = metaData.getColumnName(i+1); 
            if (columnName.equalsIgnoreCase(name)) {
                final Object value = rs.getObject(i+1);
                return value == null ? false : true;  // true only when the column holds a value
            } 
        }
        return false;
    }        
    
    
    // Basic update
    private void updateModule(final BigDecimal moduleId, final XMLResourceModule module) throws SQLException {
        // Binds the same module fields and defaults as createModule, plus the id. A page size of
        // zero or less binds 25, and origins are bound only for a non-empty list.
        try (BindableCall call = jdbc.call(conn, updateModule)) {
            final Map<String, Object> params = new LinkedHashMap<>();
            params.put("id", moduleId);
            params.put("name", module.name());
            params.put("uri_prefix", module.uriPrefix());
            params.put("status", module.published() ? "PUBLISHED" : "NOT_PUBLISHED");
            params.put("items_per_page", module.pageSize() > 0 ? new BigDecimal(module.pageSize()) : 25);
            if (!NullOrEmpty.nullOrEmpty(module.originsAllowed())) {
                params.put("origins_allowed", Iterables.join(module.originsAllowed(), ","));
            }
            call.bind(params);
            // No result is read; the call's delete_templates step leaves the module with no
            // templates until doPut adds them again.
            call.execute();
        }
    }
    
}
