/*
 * Checks the REST providers by calling them directly on an emulator container that is filled once,
 * before any test, with module, template, handler, parameter, privilege and enabled-object rows
 * and an HR argument table. The class under test is built through create, which calls whichever
 * declared constructor takes the given number of arguments. Servlet requests, responses and JDBC
 * objects are made through proxy, which answers from a map keyed by method name. Each test opens
 * and closes its own HR connection. The last test takes metadata read on the emulator and runs it
 * against a proxy connection that records what is sent.
 */
package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.entrypoint.PipelineServer;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorBase;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCModuleMetadataLoader;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModuleResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;

/**
 * The REST providers no servlet calls (OpenAPI documents), and the rules of those the dispatcher calls (module
 * handlers, their metadata and parameter types, privilege mappings, REST-enabled objects' metadata), called directly on
 * the metadata schema that install-cli made on the emulator and the rows these tests add; the argument list that
 * only the server has is a table of that name in HR.
 */
public class RestProvidersTest {
    /**
     * Both the install step and hr() use this name, so they reach the same emulator container.
     */
    private static final String CONTAINER = "RESTPROV";
    /**
     * Prefix of an argument row of the HR_API package: each use completes the object name,
     * overload, position, argument name, data type, mode, type owner, type name and data level.
     */
    private static final String ARGUMENTS = "insert into hr.all_arguments values ('HR', 'HR_API', ";
    @TempDir
    static Path conf;

    /**
     * Runs once for the class, so every test reads the same rows and no test may change them.
     */
    @BeforeAll
    static void install() throws Exception {
        // Must come before the inserts, because it creates the ords_metadata tables they write to.
        PipelineServer.install(conf, CONTAINER);
        PipelineServer.sql(CONTAINER, List.of("create schema hr",
            "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status, pre_hook) values"
                + " (1, 'emp', '/emp/', 'PUBLISHED', null), (2, 'emp.item', '/emp/', 'PUBLISHED', 'hr.check'),"
                + " (3, 'types', '/types/', 'PUBLISHED', null), (4, 'dept', '/dept/', 'PUBLISHED', null)",
            "insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (11, 1, '.'), (12, 1, ':id'),"
                + " (31, 3, ':id'), (41, 2, 'x'), (51, 4, '.')",
            "insert into ords_metadata.user_ords_handlers (id, template_id, source_type, method, source, items_per_page) values"
                + " (21, 11, 'json/query', 'GET', 'select * from emp', 25), (22, 12, 'json/query;type=single', 'GET', 'select 1', 25),"
                + " (23, 12, 'plsql/block', 'DELETE', 'begin null; end;', 0), (31, 31, 'json/query', 'GET', 'select 1', null),"
                + " (32, 31, 'json/query', 'PUT', 'select 2', null), (41, 41, 'object/item', 'GET', 'x', 0),"
                + " (61, 51, 'json/query', 'GET', 'select 1', 25)",
            "insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name, source_type, access_method,"
                + " param_type) values (1, 31, 'id', 'id', 'URI', 'IN', 'int'), (2, 31, 'name', 'name', 'URI', 'IN', 'VARCHAR2(20)'),"
                + " (3, 32, 'shape', 'shape', 'URI', 'IN', 'MDSYS.SDO_GEOMETRY')",
            "insert into ords_metadata.user_ords_roles values (1, 'HR Manager')",
            "insert into ords_metadata.user_ords_privileges values (7, 'hr.emp', null, null), (8, 'hr.pay', 'Pay', 'Pay slips'),"
                + " (9, 'hr.read', null, null)",
            "insert into ords_metadata.user_ords_privilege_modules values (9, 'emp.item')",
            "insert into ords_metadata.user_ords_privilege_roles values (7, 1, 'HR Manager')",
            "insert into ords_metadata.user_ords_privilege_mappings values (7, '/emp/*'), (8, '/emp/pay/*')",
            "insert into ords_metadata.user_ords_enabled_objects values (6, 'EMP_V', 'staff', 'VIEW'), (7, 'HR_API', 'api', 'PACKAGE'),"
                + " (8, 'JOBS', 'jobs', 'TABLE')",
            "create table hr.jobs (job varchar(9) not null, grade int not null, primary key (job, grade),"
                + " constraint jobs_uk unique (job))",
            "create view hr.emp_v (ename) as select job from hr.jobs",
            "create table hr.all_arguments (owner varchar(128), package_name varchar(128), object_name varchar(128),"
                + " overload varchar(40), position int, argument_name varchar(128), data_type varchar(30), in_out varchar(9),"
                + " type_owner varchar(128), type_name varchar(128), data_level int)",
            ARGUMENTS + "'RAISE', null, 1, 'P_EMPNO', 'NUMBER', 'IN', null, null, 0)",
            ARGUMENTS + "'RAISE', null, 2, 'P_EMPS', 'REF CURSOR', 'OUT', null, null, 0)",
            ARGUMENTS + "'RAISE', null, 3, 'P_ADDRESS', 'OBJECT', 'IN/OUT', 'HR', 'ADDRESS_T', 0)",
            ARGUMENTS + "'RAISE', null, 1, 'STREET', 'VARCHAR2', 'IN/OUT', null, null, 1)",
            "insert into hr.all_arguments values ('HR', null, 'RAISE', null, 1, 'P_OTHER', 'NUMBER', 'IN', null, null, 0)",
            ARGUMENTS + "'SALARY', '1', 0, null, 'NUMBER', 'OUT', null, null, 0)",
            ARGUMENTS + "'SALARY', '1', 1, 'P_EMPNO', 'NUMBER', 'IN', null, null, 0)",
            ARGUMENTS + "'SALARY', '2', 0, null, 'NUMBER', 'OUT', null, null, 0)",
            ARGUMENTS + "'SALARY', '2', 1, 'P_ENAME', 'VARCHAR2', 'IN', null, null, 0)",
            ARGUMENTS + "'PURGE', null, 1, null, null, 'IN', null, null, 0)"));
    }

    /** A connection of HR to the installed container. */
    private static Connection hr() throws SQLException {
        // A new connection on each call; callers close it with try-with-resources.
        return DriverManager.getConnection("jdbc:emulator:" + CONTAINER, "HR", "x");
    }

    /**
     * Takes the first declared constructor whose parameter count equals args.length and ignores
     * parameter types. If two constructors share a count, the first one listed is used, and an
     * argument of the wrong type fails in newInstance. setAccessible lets non-public constructors
     * be used. For example, openApi2 passes six arguments, so the six-parameter constructor of
     * SwaggerModelGeneratorImpl is chosen.
     */
    static <T> T create(Class<T> type, Object... args) throws Exception {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return type.cast(c.newInstance(args));
            }
        }
        // Reached when no constructor takes exactly that many arguments.
        throw new NoSuchMethodException(type.getName());
    }

    /**
     * Answers go by method name only, so all overloads of a name share one answer, and a key
     * mapped to null answers null. Unlisted void methods do nothing. Any other unlisted method,
     * including equals, hashCode and toString, throws UnsupportedOperationException, so a call the
     * test did not provide for fails with its name.
     */
    static <T> T proxy(Class<T> type, java.util.Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (!answers.containsKey(m.getName())) {
                if (m.getReturnType() == void.class) {
                    return null;
                }
                throw new UnsupportedOperationException(m.getName());
            }
            return answers.get(m.getName());
        }));
    }

    /**
     * Nulls go to the first, second and last constructor parameters; the tests call only
     * transformToOpenAPIUri on the result.
     */
    private static SwaggerModelGeneratorBase openApi2() throws Exception {
        return create(SwaggerModelGeneratorImpl.class, null, null, new Statements(), new JSONStreams(),
            create(ResourceModulePatterns.class, new RoutePatterns()), null);
    }

    @Test
    void routePatternsBecomeOpenApiPaths() throws Exception {
        final SwaggerModelGeneratorBase generator = openApi2();
        // ":id" becomes "{id}" and a leading slash is added. An optional ":id?" gives two paths,
        // without and with the parameter. "a,:b" gives one path with the generated name
        // compound_1, whose pattern matches two comma-separated values. An empty template gives
        // one empty path, with no slash added.
        final TransformedURIEntity item = generator.transformToOpenAPIUri("emp/:id");
        assertEquals(List.of("/emp/{id}"), item.getURIs());
        assertEquals("id", item.getParameters().get(0).getName());
        assertEquals(List.of("/emp/", "/emp/{id}"), generator.transformToOpenAPIUri("emp/:id?").getURIs());
        final TransformedURIEntity compound = generator.transformToOpenAPIUri("emp/:a,:b");
        assertEquals(List.of("/emp/{compound_1}"), compound.getURIs());
        assertEquals("^[^/,]+,[^/,]+$", compound.getParameters().get(0).getPattern());
        assertEquals(List.of(""), generator.transformToOpenAPIUri("").getURIs());
    }

    @Test
    void uriTemplateIsItsOwnOpenApiPath() throws Exception {
        // A template already written in braces is kept as it is; unlike ":id", no leading slash is
        // added.
        assertEquals(List.of("emp/{id}"), openApi2().transformToOpenAPIUri("emp/{id}").getURIs());
    }

    @Test
    void loaderGroupsPublishedHandlersByModuleAndTemplate() throws Exception {
        try (Connection conn = hr()) {
            // With this context path, the loader sees the path /emp/7.
            final HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getRequestURI", "/ords/hr/emp/7",
                "getContextPath", "/ords/hr"));
            // ResourceGenerators is built through its seven-parameter constructor with nulls and a
            // page size of 0; loading candidates is expected not to need it.
            final ResourceModuleLoader loader = create(JDBCModuleMetadataLoader.class, conn, new Statements(), new JDBCStatements(),
                create(ResourceModulePatterns.class, new RoutePatterns()), ServletRequests.getInstance(), new JDBCDispatchHooks(),
                create(ResourceGenerators.class, null, null, null, null, null, null, 0));
            final List<DispatchMetaData> modules = new ArrayList<>();
            loader.candidates(request).forEach(d -> modules.add(d.metaData()));
            // Modules 1 (emp) and 2 (emp.item) both have the prefix /emp/, and /types/ and /dept/
            // do not match, so exactly two candidates come back, emp first.
            assertEquals(2, modules.size());
            final DispatchMetaData emp = modules.get(0);
            // The handle is the module id, and the templates '.' and ':id' become the patterns
            // /emp/ and /emp/:id, in that order.
            assertEquals(List.of(1, DispatchableResourceType.USER_DEFINED_RESOURCE, "/emp/", "/emp/:id"), List.of(
                ((Number) emp.handle()).intValue(), emp.type(), emp.pathTemplates().get(0).pattern().toString(),
                emp.pathTemplates().get(1).pattern().toString()));
            // Handler 22 of template 12 is "json/query;type=single", so it is expected to have no
            // pagination although items_per_page is 25.
            final MethodMetaData get = emp.pathTemplates().get(1).methods().get(0);
            final JDBCChosenResource chosen = (JDBCChosenResource) get.handle();
            assertEquals(List.of("GET", 25, PaginationStrategy.NONE, 22, true, "select 1"), List.of(get.method(), get.pageSize(),
                get.pagination(), chosen.id().intValue(), chosen.editable(), chosen.sourceHead()));
            // Handler 21, a plain json/query on template '.', is expected to page by item offset
            // and not to be editable.
            final JDBCChosenResource collection = (JDBCChosenResource) emp.pathTemplates().get(0).methods().get(0).handle();
            assertEquals(List.of(PaginationStrategy.ITEM_OFFSET, false), List.of(collection.pagination().type(),
                collection.editable()));
            final DispatchMetaData object = modules.get(1);
            // hr.read comes from the row linking privilege 9 to the module name emp.item, and the
            // hook comes from the pre_hook column of module 2.
            assertEquals(List.of("hr.read", "hr.check", DispatchableResourceType.USER_ENABLED_RESOURCE),
                List.of(object.requiresPrivilege(), object.hook().name(), object.type()));
        }
    }

    @Test
    void handlerParameterTypesAreTheMetadataOrDatabaseTypes() throws Exception {
        try (Connection conn = hr()) {
            // Handler 31 of module 3 declares id as 'int' and name as 'VARCHAR2(20)'. The first is
            // expected to map to Integer.class and the second to a supported database DataType.
            final JDBCResource resources = new JDBCModuleResources(conn, new JDBCStatements(), new Statements());
            final ResourceGeneratorMetadata handler = resources.generatorMetadata(chosen("json/query", 31, 3, ":id", null));
            assertEquals(List.of("select 1", "id", Integer.class, "name"), List.of(handler.content(),
                handler.parameters().get(0).name(), handler.parameters().get(0).type(), handler.parameters().get(1).name()));
            assertTrue(((DataType) handler.parameters().get(1).type()).isSupported());
            // neither a metadata type nor a supported database type
            assertThrows(IllegalArgumentException.class, () -> resources.generatorMetadata(chosen("json/query", 32, 3, ":id", null)));
        }
    }

    /**
     * A principal named "u" that is in exactly the one role given, used to test constraints role
     * by role.
     */
    static RoleBasedPrincipal inRole(String role) {
        return new RoleBasedPrincipal() {
            @Override
            public String getName() {
                return "u";
            }

            @Override
            public boolean isUserInRole(String r) {
                return role.equals(r);
            }
        };
    }

    private static HttpServletRequest get(String path) {
        // The path is prefixed with the context path, so providers see the path relative to
        // "/ords/hr".
        return proxy(HttpServletRequest.class, Map.of("getRequestURI", "/ords/hr" + path, "getContextPath", "/ords/hr"));
    }

    private static JDBCPrivilegeMappings privilegeMappings(Connection conn) throws Exception {
        // A new instance on each call, so no mapping is cached between the real and the failing
        // connection.
        return create(JDBCPrivilegeMappings.class, conn, new AuthorizationConstraints(new RoutePatterns()), new RoutePatterns(),
            FallbackLog.log());
    }

    @Test
    void privilegeMappingsNeedTheMetadataViews() throws Exception {
        try (Connection conn = hr()) {
            final AuthorizationMappings all = privilegeMappings(conn).mappings();
            final AuthorizationConstraint payslips = all.authorizationConstraint(get("/emp/pay/7")).target();
            assertEquals("Pay slips", ((EndUserAuthorizationConstraintImpl) payslips).description().toString(Locale.ROOT));
            // Privilege 8 has no rows in user_ords_privilege_roles, and the test expects a role
            // outside any privilege row to be authorized.
            assertTrue(payslips.authorized(inRole("Clerk")));
            final AuthorizationConstraint emp = all.authorizationConstraint(get("/emp/")).target();
            assertEquals("hr.emp", emp.toString());
            // Privilege 7 is linked to the role HR Manager, so only that role passes.
            assertTrue(emp.authorized(inRole("HR Manager")) && !emp.authorized(inRole("Clerk")));
            // No mapping covers /dept/, so no constraint is returned at all.
            assertEquals(null, all.authorizationConstraint(get("/dept/")));
        }
        // Every call on this connection throws SQLException with vendor code 942 and SQL state
        // 42000. The provider is expected to turn this into ORDSMetadataNotFoundException.
        final Connection none = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (p, m, a) -> {
                throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
            });
        assertThrows(ORDSMetadataNotFoundException.class, () -> privilegeMappings(none).authorizationConstraint(get("/emp/7")));
    }

    private static JDBCChosenResource chosen(String sourceType, int id, int moduleId, String pattern, String sourceHead) {
        // HashMap instead of Map.of because pagination and sourceHead may be null, which Map.of
        // rejects. Callers use id and moduleId in different ways: an enabled-object id for tables,
        // and an overload number with the object in moduleId for programs.
        final Map<String, Object> answers = new HashMap<>(Map.of("sourceType", sourceType, "id", id,
            "moduleId", moduleId, "editable", true, "pattern", new RoutePatterns().routePattern(pattern)));
        answers.put("pagination", null);
        answers.put("sourceHead", sourceHead);
        return proxy(JDBCChosenResource.class, answers);
    }

    @Test
    void tablesAndViewsAreAddressedByTheirKeyOrRowId() throws Exception {
        try (Connection conn = hr()) {
            // Each chosen id below is an enabled-object id: 8 is JOBS, 6 is EMP_V and 9 is not
            // enabled.
            final JDBCTabularResources tables = new JDBCTabularResources(conn, new JDBCStatements(), new Statements(),
                new ExecutionTimers(FallbackLog.log()));
            // The ":id" segment is replaced by the primary-key columns in key order,
            // ":JOB,:GRADE". The single-column unique key jobs_uk is not used.
            assertEquals("jobs/:JOB,:GRADE", tables.generatorMetadata(chosen("object/item", 8, 1, "jobs/:id", null)).pattern().toString());
            // no primary key: the item is addressed by its row id
            final ResourceGeneratorMetadata view = tables.generatorMetadata(chosen("object/action;type=delete", 6, 1, "emp_v/:id", null));
            assertEquals(List.of("emp_v/:rowid", java.sql.RowId.class), List.of(view.pattern().toString(),
                view.parameters().get(0).type()));
            // Enabled object 9 does not exist.
            assertThrows(NotFoundException.class, () -> tables.generatorMetadata(chosen("object/item", 9, 1, "x/:id", null)));
            // A table does not generate for "object/execute" or "json/query" and gives null; it
            // does not throw.
            assertEquals(null, tables.generatorMetadata(chosen("object/execute", 8, 1, "jobs/", null)));
            assertEquals(null, tables.generatorMetadata(chosen("json/query", 8, 1, "jobs/", null)));
        }
    }

    @Test
    void programsAreCalledWithTheArgumentsOfTheirSignature() throws Exception {
        final JDBCCallableGeneratorMetadata salary;
        try (Connection conn = hr()) {
            final JDBCCallableResources programs = new JDBCCallableResources(conn, new JDBCStatements(), new Statements(),
                new ExecutionTimers(FallbackLog.log()));
            // moduleId 7 is the enabled package HR_API, and sourceHead names the program as
            // package.procedure.
            final JDBCCallableGeneratorMetadata raise = (JDBCCallableGeneratorMetadata) programs.generatorMetadata(
                chosen("object/execute", 0, 7, "api/raise", "HR_API.RAISE"));
            assertEquals(List.of("HR_API", "RAISE", "api", JDBCObjectType.PACKAGE), List.of(raise.objectName(),
                raise.objectCall(), raise.aliasing(), raise.objectType()));
            final List<String> arguments = new ArrayList<>();
            raise.arguments().forEach(a -> arguments.add(a.name() + " " + a.access() + " "
                + (a.type() instanceof DataType ? ((DataType) a.type()).name() : ((Class<?>) a.type()).getSimpleName())));
            // Only the level-0 rows of HR_API.RAISE are kept, in position order, so neither STREET
            // (level 1) nor the package-less P_OTHER appears. REF CURSOR maps to ResultSet, OBJECT
            // to its owner-qualified type name, and IN/OUT to IN_OUT.
            assertEquals(List.of("P_EMPNO IN NUMBER", "P_EMPS OUT ResultSet", "P_ADDRESS IN_OUT HR.ADDRESS_T"), arguments);
            // a function's value is ~RET; an overload is chosen by the handler id
            salary = (JDBCCallableGeneratorMetadata) programs.generatorMetadata(chosen("object/execute", 2, 7, "api/salary",
                "HR_API.SALARY"));
            assertEquals(List.of("~RET", BindingMode.RETURN, "P_ENAME"), List.of(salary.arguments().get(0).name(),
                salary.arguments().get(0).access(), salary.arguments().get(1).name()));
            // PURGE's only argument row has no name, so the list is empty.
            assertEquals(List.of(), ((JDBCCallableGeneratorMetadata) programs.generatorMetadata(
                chosen("object/execute", 0, 7, "api/purge", "HR_API.PURGE"))).arguments());
            // NONE has no argument rows, so no metadata is produced.
            assertEquals(null, programs.generatorMetadata(chosen("object/execute", 0, 7, "api/none", "HR_API.NONE")));
            // 9 is not an enabled object id.
            assertThrows(NotFoundException.class, () -> programs.generatorMetadata(chosen("object/execute", 0, 9, "x", null)));
            // A package does not generate for "object/item".
            assertEquals(null, programs.generatorMetadata(chosen("object/item", 0, 7, "api/", null)));
        }
        // the call only the server runs: what is sent with the body's values, and the OUT values it answers
        final List<Object> sent = new ArrayList<>();
        // The proxy records the first argument of each call, or the method name when the call has
        // none. The exact list checked below therefore shows every connection call the generator
        // makes.
        final Connection server = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (p, m, a) -> {
                sent.add(a == null ? m.getName() : a[0]);
                return !m.getName().equals("prepareCall") ? null : Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[] {CallableStatement.class}, (c, cm, ca) -> {
                        // Only the bound values are recorded, not their positions;
                        // registerOutParameter and others are not recorded.
                        if (cm.getName().equals("setObject")) {
                            sent.add(ca[1]);
                        }
                        // 5500 is the value read back for the function result; the other methods
                        // answer null.
                        return cm.getName().equals("getObject") ? (Object) 5500 : cm.getName().equals("execute") ? true : null;
                    });
            });
        // The body key p_ename is lower case, and the test expects it to be bound to the argument
        // P_ENAME.
        final Map<String, Object> request = new HashMap<>(Map.of("getRequestURI", "/ords/hr/api/salary", "getContextPath",
            "/ords/hr", "getReader", new BufferedReader(new StringReader("{\"p_ename\":\"KING\"}"))));
        // Added with put because Map.of rejects a null value, so every query parameter read
        // returns null.
        request.put("getParameter", null);
        final StringWriter body = new StringWriter();
        final HttpServletResponse response = proxy(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(body)));
        // Seven-parameter constructor; the last value is the page size, 25.
        create(ResourceGenerators.class, server, null, new JDBCStatements(), new Statements(), new JSONStreams(), new JSONObjects(),
            25).generate("object/execute", salary, proxy(HttpServletRequest.class, request), response);
        // The call uses named notation with quoted identifiers and binds the return value first,
        // the body value is sent, and commit follows.
        assertEquals(List.of("begin ? := \"HR_API\".\"SALARY\"(\"P_ENAME\" => ?); end;", "KING", "commit"), sent);
        // The ~RET argument is written lower case as ~ret, with the value that getObject answered.
        assertEquals("{\"~ret\":5500}", body.toString());
    }
}
