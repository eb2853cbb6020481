package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModuleResources;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCModuleMetadataLoader;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ResourceModuleLoader;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorBase;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.Template;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import java.sql.SQLException;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The REST providers no servlet calls (OpenAPI documents, module handler metadata, privilege mappings), called
 * directly.
 */
public class RestProvidersTest {

    public static String nvl(String a, String b) {
        return a == null ? b : a;
    }

    public static String replace(String a, String b, String c) {
        return a.replace(b, c);
    }

    public static Integer nvl(Integer a, Integer b) {
        return a == null ? b : a;
    }

    public static String sys_context(String namespace, String key) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:default:connection");
            ResultSet rs = c.createStatement().executeQuery("values current_user")) {
            rs.next();
            return rs.getString(1);
        }
    }

    public static int instr(String a, String b, int from) {
        return a.indexOf(b, from - 1) + 1;
    }

    static <T> T create(Class<T> type, Object... args) throws Exception {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return type.cast(c.newInstance(args));
            }
        }
        throw new NoSuchMethodException(type.getName());
    }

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

    private static SwaggerModelGeneratorBase openApi2() throws Exception {
        return create(SwaggerModelGeneratorImpl.class, null, null, new Statements(), new JSONStreams(),
            create(ResourceModulePatterns.class, new RoutePatterns()), null);
    }

    @Test
    void routePatternsBecomeOpenApiPaths() throws Exception {
        final SwaggerModelGeneratorBase generator = openApi2();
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
    void moduleBecomesSwaggerDocument() throws Exception {
        final Module module = new Module();
        module.name = "hr.v1";
        module.prefix = "/hr/";
        final Template collection = new Template();
        collection.uriTemplate = "emp/";
        final Handler get = new Handler();
        get.method = "GET";
        get.sourceType = "json/collection";
        final Parameter empno = new Parameter();
        empno.name = "empno";
        empno.bindName = "empno";
        empno.sourceType = "RESPONSE";
        empno.accessMethod = "OUT";
        empno.paramType = "INT";
        get.parameters.put("empno", empno);
        collection.handlers.add(get);
        final Template item = new Template();
        item.uriTemplate = "emp/:id";
        final Handler put = new Handler();
        put.method = "PUT";
        put.sourceType = "plsql/block";
        put.mimesAllowed = "application/json";
        final Parameter hired = new Parameter();
        hired.name = "hired";
        hired.bindName = "hired";
        hired.sourceType = "BODY";
        hired.accessMethod = "IN";
        hired.paramType = "DATE";
        put.parameters.put("hired", hired);
        item.handlers.add(put);
        module.getTemplates().put(collection.uriTemplate, collection);
        module.getTemplates().put(item.uriTemplate, item);

        final StringWriter body = new StringWriter();
        final String[] contentType = new String[1];
        final HttpServletRequest request = proxy(HttpServletRequest.class, java.util.Map.of(
            "getRequestURL", new StringBuffer("http://localhost:8080/ords/hr/open-api-catalog/hr/"), "getContextPath", "/ords",
            "getScheme", "http", "getHeaders", Collections.enumeration(List.of("application/openapi+json"))));
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                if (m.getName().equals("setContentType")) {
                    contentType[0] = (String) a[0];
                }
                return m.getName().equals("getWriter") ? new PrintWriter(body) : null;
            });
        final SwaggerModelGeneratorBase generator = openApi2();
        assertTrue(generator.canTransformRequest(request));
        generator.writeJSONSwagger(request, response, module);
        final String doc = body.toString();
        assertTrue(doc.startsWith("{\"swagger\":\"2.0\",\"info\":{\"title\":\"ORDS generated API for hr.v1\",\"version\":\"1.0.0\"},"
            + "\"host\":\"localhost:8080\",\"basePath\":\"/ords/hr\""), doc);
        assertTrue(doc.contains("\"items\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"empno\":{\"type\":\"integer\"}}}}"), doc);
        assertTrue(doc.contains("\"/emp/{id}\":{\"put\":{\"description\":\"Create or update a record on hr.v1\""), doc);
        assertTrue(doc.contains("\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"string\""), doc);
        assertTrue(doc.endsWith("\"definitions\":{\"DATE\":{\"type\":\"string\",\"format\":\"date-time\"},"
            + "\"hr.v1_ITEM\":{\"properties\":{\"hired\":{\"$ref\":\"#/definitions/DATE\"}}}}}"), doc);
        assertEquals("application/openapi+json", contentType[0]);
    }

    @Test
    void loaderGroupsPublishedHandlersByModuleAndTemplate() throws Exception {
        final OracleEmulator emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        try {
            emulator.createContainer("RESTPROV");
            emulator.createSchema("RESTPROV", "ORDS_METADATA");
            emulator.createSchema("RESTPROV", "HR");
            try (Connection conn = DriverManager.getConnection(OracleEmulator.url("RESTPROV"), "HR", "x")) {
                final HttpServletRequest request = proxy(HttpServletRequest.class, java.util.Map.of("getRequestURI", "/ords/hr/emp/7",
                    "getContextPath", "/ords/hr"));
                final ResourceModuleLoader loader = create(JDBCModuleMetadataLoader.class, conn, new Statements(), new JDBCStatements(),
                    create(ResourceModulePatterns.class, new RoutePatterns()), ServletRequests.getInstance(), new JDBCDispatchHooks(),
                    create(ResourceGenerators.class, null, null, null, null, null, null, 0));
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("create table ords_metadata.user_ords_services (module_id int, template_id int, base_path varchar(255),"
                        + " pattern varchar(255), priority int, privilege_name varchar(255), method varchar(10), handler_id int,"
                        + " source_type varchar(255), items_per_page int, pre_hook varchar(255), source clob, status varchar(30))");
                    stmt.executeUpdate("insert into ords_metadata.user_ords_services values"
                        + " (1, 11, '/emp/', '.', 0, null, 'get', 21, 'json/query', 25, null, 'select * from emp', 'PUBLISHED'),"
                        + " (1, 12, '/emp/', ':id', 0, null, 'get', 22, 'json/query;type=single', 25, null, 'select 1', 'PUBLISHED'),"
                        + " (1, 12, '/emp/', ':id', 0, null, 'delete', 23, 'plsql/block', 0, null, 'begin null; end;', 'PUBLISHED'),"
                        + " (2, 31, '/emp/', 'x', 0, 'hr.read', 'get', 41, 'object/item', 0, 'hr.check', 'x', 'PUBLISHED'),"
                        + " (3, 51, '/dept/', '.', 0, null, 'get', 61, 'json/query', 25, null, 'select 1', 'PUBLISHED')");
                }
                final List<DispatchMetaData> modules = new ArrayList<>();
                loader.candidates(request).forEach(d -> modules.add(d.metaData()));
                assertEquals(2, modules.size());
                final DispatchMetaData emp = modules.get(0);
                assertEquals(List.of(1, DispatchableResourceType.USER_DEFINED_RESOURCE, "/emp/", "/emp/:id"), List.of(emp.handle(),
                    emp.type(), emp.pathTemplates().get(0).pattern().toString(), emp.pathTemplates().get(1).pattern().toString()));
                final MethodMetaData get = emp.pathTemplates().get(1).methods().get(0);
                final JDBCChosenResource chosen = (JDBCChosenResource) get.handle();
                assertEquals(List.of("GET", 25, PaginationStrategy.NONE, 22, true, "select 1"), List.of(get.method(), get.pageSize(),
                    get.pagination(), chosen.id(), chosen.editable(), chosen.sourceHead()));
                final JDBCChosenResource collection = (JDBCChosenResource) emp.pathTemplates().get(0).methods().get(0).handle();
                assertEquals(List.of(PaginationStrategy.ITEM_OFFSET, false), List.of(collection.pagination().type(), collection.editable()));
                final DispatchMetaData object = modules.get(1);
                assertEquals(List.of("hr.read", "hr.check", DispatchableResourceType.USER_ENABLED_RESOURCE),
                    List.of(object.requiresPrivilege(), object.hook().name(), object.type()));
            }
        } finally {
            DriverManager.deregisterDriver(emulator);
            emulator.close();
        }
    }

    @Test
    void handlerParameterTypesAreTheMetadataOrDatabaseTypes() throws Exception {
        assertEquals(Integer.class, ResourceGeneratorParameter.Kind.databaseType("int"));
        assertThrows(IllegalArgumentException.class, () -> ResourceGeneratorParameter.Kind.databaseType("NUMBER"));
        assertTrue(JDBCDataTypeFactory.getInstance().getDataType(null, "varchar2(20)").isSupported());
        assertFalse(JDBCDataTypeFactory.getInstance().getDataType(null, "MDSYS.SDO_GEOMETRY").isSupported());
        final OracleEmulator emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        try {
            emulator.createContainer("RESTRES");
            emulator.createSchema("RESTRES", "HR");
            try (Connection conn = DriverManager.getConnection(OracleEmulator.url("RESTRES"), "HR", "x")) {
                // the handler query reads its parameters through a CURSOR column, which only the server has
                final JDBCResource resources = new JDBCModuleResources(conn, new JDBCStatements(), new Statements());
                final java.util.Map<String, Object> answers = new java.util.HashMap<>(java.util.Map.of("id", 22, "editable", false));
                answers.put("pattern", null);
                answers.put("pagination", null);
                final JDBCChosenResource chosen = proxy(JDBCChosenResource.class, answers);
                assertThrows(InternalServerException.class, () -> resources.generatorMetadata(chosen));
            }
        } finally {
            DriverManager.deregisterDriver(emulator);
            emulator.close();
        }
    }

    /** The rows of a query, as a result set; a row's value may itself be such rows (a CURSOR column). */
    @SuppressWarnings("unchecked")
    static ResultSet rows(List<Map<String, Object>> rows) {
        final Iterator<Map<String, Object>> it = rows.iterator();
        final Map<?, ?>[] row = new Map<?, ?>[1];
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "next":
                    row[0] = it.hasNext() ? it.next() : null;
                    return row[0] != null;
                case "getString":
                case "getObject":
                    final Object v = row[0].get(((String) a[0]).toLowerCase());
                    return v instanceof List ? rows((List<Map<String, Object>>) v) : v;
                default:
                    return null;
            }
        });
    }

    /** A connection whose prepared statements answer the rows given for the first SQL fragment their query holds. */
    static Connection answering(Map<String, List<Map<String, Object>>> answers, List<Object> binds) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
                final String sql = (String) a[0];
                return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {java.sql.PreparedStatement.class},
                    (ps, pm, pa) -> {
                        if (pm.getName().startsWith("set")) {
                            binds.add(pa[1]);
                        }
                        if (pm.getName().equals("executeQuery")) {
                            for (Map.Entry<String, List<Map<String, Object>>> e : answers.entrySet()) {
                                if (sql.contains(e.getKey())) {
                                    return rows(e.getValue());
                                }
                            }
                            throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
                        }
                        return null;
                    });
            });
    }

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
        return proxy(HttpServletRequest.class, Map.of("getRequestURI", "/ords/hr" + path, "getContextPath", "/ords/hr"));
    }

    private static JDBCPrivilegeMappings privilegeMappings(Connection conn) throws Exception {
        return create(JDBCPrivilegeMappings.class, conn, new AuthorizationConstraints(new RoutePatterns()), new RoutePatterns(),
            oracle.dbtools.common.di.FallbackLog.log());
    }

    @Test
    void privilegeMappingsProtectTheirPaths() throws Exception {
        final List<Object> binds = new ArrayList<>();
        final Map<String, Object> emp = new java.util.HashMap<>(Map.of("name", "hr.emp", "pattern", "/emp/*",
            "roles", List.of(Map.of("name", "HR Manager")), "patterns", List.of(Map.of("pattern", "/emp/*"))));
        final Map<String, Object> pay = new java.util.HashMap<>(Map.of("name", "hr.pay", "label", "Pay", "description", "Pay slips",
            "roles", List.of(), "patterns", List.of(Map.of("pattern", "/emp/pay/*"))));
        final Connection conn = answering(Map.of("pm.pattern desc", List.of(emp), "order by p.name", List.of(emp, pay)), binds);
        final AuthorizationConstraint forPath = privilegeMappings(conn).authorizationConstraint(get("/emp/7"));
        assertEquals(List.of("/emp/7"), binds);
        assertEquals("hr.emp", forPath.toString());
        assertTrue(forPath.authorized(inRole("HR Manager")));
        assertFalse(forPath.authorized(inRole("Clerk")));
        assertFalse(forPath.authorized(null));

        final oracle.dbtools.http.auth.AuthorizationMappings all = privilegeMappings(conn).mappings();
        final AuthorizationConstraint payslips = all.authorizationConstraint(get("/emp/pay/7")).target();
        assertTrue(payslips instanceof EndUserAuthorizationConstraintImpl);
        assertEquals("Pay slips", ((EndUserAuthorizationConstraintImpl) payslips).description().toString(java.util.Locale.ROOT));
        assertTrue(payslips.authorized(inRole("Clerk")));
        assertEquals("hr.emp", all.authorizationConstraint(get("/emp/")).target().toString());
        assertEquals(null, all.authorizationConstraint(get("/dept/")));
    }

    @Test
    void pathsNoPrivilegeProtectsAreOpen() throws Exception {
        final AuthorizationConstraint open = privilegeMappings(answering(Map.of("pm.pattern desc", List.of()), new ArrayList<>()))
            .authorizationConstraint(get("/dept/10"));
        assertTrue(open.authorized(null));
        assertEquals(null, privilegeMappings(null).authorizationConstraint(get("/dept/10")));
        assertEquals(null, privilegeMappings(null).mappings().authorizationConstraint(get("/dept/10")));
    }

    @Test
    void privilegeMappingsNeedTheMetadataViews() throws Exception {
        assertThrows(ORDSMetadataNotFoundException.class,
            () -> privilegeMappings(answering(Map.of(), new ArrayList<>())).authorizationConstraint(get("/emp/7")));
        try (OracleEmulator emulator = new OracleEmulator()) {
            emulator.createContainer("PRIVMAP");
            emulator.createSchema("PRIVMAP", "HR");
            try (Connection conn = emulator.connect("PRIVMAP", "HR")) {
                // the emulator has neither the views nor CURSOR columns: any other error is the server's
                assertThrows(InternalServerException.class, () -> privilegeMappings(conn).mappings());
            }
        }
    }

    /** Runs the statements on a fresh HR schema (with an ORDS_METADATA schema) of the emulator. */
    private static void onEmulator(String container, String[] sql, SQLConsumer job) throws Exception {
        final OracleEmulator emulator = new OracleEmulator();
        DriverManager.registerDriver(emulator);
        try {
            emulator.createContainer(container);
            emulator.createSchema(container, "ORDS_METADATA");
            emulator.createSchema(container, "HR");
            try (Connection conn = DriverManager.getConnection(OracleEmulator.url(container), "HR", "x");
                Statement stmt = conn.createStatement()) {
                for (String s : sql) {
                    stmt.executeUpdate(s);
                }
                job.accept(conn);
            }
        } finally {
            DriverManager.deregisterDriver(emulator);
            emulator.close();
        }
    }

    interface SQLConsumer {
        void accept(Connection conn) throws Exception;
    }

    private static JDBCChosenResource chosen(String sourceType, int id, int moduleId, String pattern, String sourceHead) {
        final java.util.Map<String, Object> answers = new java.util.HashMap<>(Map.of("sourceType", sourceType, "id", id,
            "moduleId", moduleId, "editable", true, "pattern", new RoutePatterns().routePattern(pattern)));
        answers.put("pagination", null);
        answers.put("sourceHead", sourceHead);
        return proxy(JDBCChosenResource.class, answers);
    }

    private static final String ENABLED_OBJECTS = "create table ords_metadata.user_ords_enabled_objects (id int,"
        + " parsing_object varchar(128), object_alias varchar(128), type varchar(30))";

    @Test
    void tablesAndViewsGiveTheirColumnsAndKey() throws Exception {
        onEmulator("RESTTAB", new String[] {ENABLED_OBJECTS,
            "create function NVL(A INT, B INT) RETURNS INT parameter style java no sql language java external name '"
                + RestProvidersTest.class.getName() + ".nvl'",
            "create table user_tab_columns (table_name varchar(128), column_name varchar(128), data_type varchar(128),"
                + " data_type_owner varchar(128), data_precision int, data_scale int, char_length int, char_used char(1), column_id int)",
            "create table user_cons_columns (table_name varchar(128), column_name varchar(128), constraint_name varchar(128))",
            "create table user_constraints (table_name varchar(128), constraint_name varchar(128), constraint_type char(1))",
            "insert into ords_metadata.user_ords_enabled_objects values (5, 'EMP', 'employees', 'TABLE'), (6, 'EMP_V', 'staff', 'VIEW'),"
                + " (8, 'JOBS', 'jobs', 'TABLE')",
            "insert into user_tab_columns values ('EMP', 'ENAME', 'VARCHAR2', null, null, null, 10, 'B', 2),"
                + " ('EMP', 'EMPNO', 'NUMBER', null, 4, 0, null, null, 1), ('EMP', 'HIRED', 'TIMESTAMP(6)', null, null, 6, null, null, 3),"
                + " ('EMP_V', 'ENAME', 'VARCHAR2', null, null, null, 10, 'B', 1), ('JOBS', 'JOB', 'VARCHAR2', null, null, null, 9, 'B', 1),"
                + " ('JOBS', 'GRADE', 'NUMBER', null, null, null, null, null, 2)",
            "insert into user_constraints values ('EMP', 'EMP_PK', 'P'), ('EMP', 'EMP_UK', 'U'), ('JOBS', 'JOBS_PK', 'P')",
            "insert into user_cons_columns values ('EMP', 'EMPNO', 'EMP_PK'), ('EMP', 'ENAME', 'EMP_UK'),"
                + " ('JOBS', 'JOB', 'JOBS_PK'), ('JOBS', 'GRADE', 'JOBS_PK')"}, conn -> {
                final JDBCTabularResources tables = new JDBCTabularResources(conn, new JDBCStatements(), new Statements(),
                    new ExecutionTimers(FallbackLog.log()));
                final JDBCTabularGeneratorMetadata emp = (JDBCTabularGeneratorMetadata) tables.generatorMetadata(
                    chosen("object/item", 5, 1, "emp/:id", null));
                assertEquals(List.of("EMP", "employees", JDBCObjectType.TABLE, List.of("EMPNO"), "emp/:EMPNO", true),
                    List.of(emp.objectName(), emp.aliasing(), emp.objectType(), emp.keyFields(), emp.pattern().toString(), emp.hasMetadata()));
                final List<String> columns = new ArrayList<>();
                emp.columns().forEach(c -> columns.add(c.aliasing() + ":" + c.type().name()));
                assertEquals(List.of("empno:NUMBER", "ename:VARCHAR2", "hired:TIMESTAMP"), columns);
                assertEquals(List.of("EMPNO", "empno", "NUMBER"), List.of(emp.parameters().get(0).name(),
                    emp.parameters().get(0).aliasing(), ((DataType) emp.parameters().get(0).type()).name()));
                assertEquals("jobs/:JOB,:GRADE", tables.generatorMetadata(chosen("object/item", 8, 1, "jobs/:id", null)).pattern().toString());
                // no primary key: the item is addressed by its row id
                final ResourceGeneratorMetadata view = tables.generatorMetadata(chosen("object/action;type=delete", 6, 1, "emp_v/:id", null));
                assertEquals(List.of("emp_v/:rowid", java.sql.RowId.class), List.of(view.pattern().toString(), view.parameters().get(0).type()));
                final ResourceGeneratorMetadata collection = tables.generatorMetadata(chosen("object/collection", 5, 1, "emp/", null));
                assertEquals(List.of("emp/", List.of()), List.of(collection.pattern().toString(), collection.parameters()));
                assertThrows(NotFoundException.class, () -> tables.generatorMetadata(chosen("object/item", 9, 1, "x/:id", null)));
                assertEquals(null, tables.generatorMetadata(chosen("object/execute", 5, 1, "emp/", null)));
                assertEquals(null, tables.generatorMetadata(chosen("json/query", 5, 1, "emp/", null)));
            });
    }

    @Test
    void programsGiveTheArgumentsOfTheirSignature() throws Exception {
        final String args = "insert into all_arguments values ('HR', 'HR_API', ";
        onEmulator("RESTCALL", new String[] {ENABLED_OBJECTS,
            "create function SYS_CONTEXT(A VARCHAR(30), B VARCHAR(30)) RETURNS VARCHAR(128) parameter style java reads sql data"
                + " language java external name '" + RestProvidersTest.class.getName() + ".sys_context'",
            "create table all_arguments (owner varchar(128), package_name varchar(128), object_name varchar(128), overload varchar(40),"
                + " position int, argument_name varchar(128), data_type varchar(30), in_out varchar(9), type_owner varchar(128),"
                + " type_name varchar(128), data_level int)",
            "insert into ords_metadata.user_ords_enabled_objects values (7, 'HR_API', 'api', 'PACKAGE')",
            args + "'RAISE', null, 1, 'P_EMPNO', 'NUMBER', 'IN', null, null, 0)",
            args + "'RAISE', null, 2, 'P_EMPS', 'REF CURSOR', 'OUT', null, null, 0)",
            args + "'RAISE', null, 3, 'P_ADDRESS', 'OBJECT', 'IN/OUT', 'HR', 'ADDRESS_T', 0)",
            args + "'RAISE', null, 1, 'STREET', 'VARCHAR2', 'IN/OUT', null, null, 1)",
            "insert into all_arguments values ('HR', null, 'RAISE', null, 1, 'P_OTHER', 'NUMBER', 'IN', null, null, 0)",
            args + "'SALARY', '1', 0, null, 'NUMBER', 'OUT', null, null, 0)",
            args + "'SALARY', '1', 1, 'P_EMPNO', 'NUMBER', 'IN', null, null, 0)",
            args + "'SALARY', '2', 0, null, 'NUMBER', 'OUT', null, null, 0)",
            args + "'SALARY', '2', 1, 'P_ENAME', 'VARCHAR2', 'IN', null, null, 0)",
            args + "'PURGE', null, 1, null, null, 'IN', null, null, 0)"}, conn -> {
                final JDBCCallableResources programs = new JDBCCallableResources(conn, new JDBCStatements(), new Statements(),
                    new ExecutionTimers(FallbackLog.log()));
                final JDBCCallableGeneratorMetadata raise = (JDBCCallableGeneratorMetadata) programs.generatorMetadata(
                    chosen("object/execute", 0, 7, "api/raise", "HR_API.RAISE"));
                assertEquals(List.of("HR_API", "RAISE", "api", JDBCObjectType.PACKAGE), List.of(raise.objectName(), raise.objectCall(),
                    raise.aliasing(), raise.objectType()));
                final List<String> arguments = new ArrayList<>();
                raise.arguments().forEach(a -> arguments.add(a.name() + " " + a.access() + " "
                    + (a.type() instanceof DataType ? ((DataType) a.type()).name() : ((Class<?>) a.type()).getSimpleName())));
                assertEquals(List.of("P_EMPNO IN NUMBER", "P_EMPS OUT ResultSet", "P_ADDRESS IN_OUT HR.ADDRESS_T"), arguments);
                // a function's value is ~RET; an overload is chosen by the handler id
                final JDBCCallableGeneratorMetadata salary = (JDBCCallableGeneratorMetadata) programs.generatorMetadata(
                    chosen("object/execute", 2, 7, "api/salary", "HR_API.SALARY"));
                assertEquals(List.of("~RET", BindingMode.RETURN, "P_ENAME"), List.of(salary.arguments().get(0).name(),
                    salary.arguments().get(0).access(), salary.arguments().get(1).name()));
                assertEquals(List.of(), ((JDBCCallableGeneratorMetadata) programs.generatorMetadata(
                    chosen("object/execute", 0, 7, "api/purge", "HR_API.PURGE"))).arguments());
                assertEquals(null, programs.generatorMetadata(chosen("object/execute", 0, 7, "api/none", "HR_API.NONE")));
                assertThrows(NotFoundException.class, () -> programs.generatorMetadata(chosen("object/execute", 0, 8, "x", null)));
                assertEquals(null, programs.generatorMetadata(chosen("object/item", 0, 7, "api/", null)));
            });
    }
}
