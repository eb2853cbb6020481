package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorBase;
import oracle.dbtools.rest.metadata.catalog.swagger.Template;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The REST providers no servlet calls (OpenAPI documents, module handler metadata, privilege mappings), called
 * directly.
 */
class RestProvidersTest {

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
        return new SwaggerModelGeneratorBase(create(ResourceModulePatterns.class, new RoutePatterns()), new JSONStreams()) {
            @Override
            public boolean canTransformRequest(HttpServletRequest request) {
                return isAccepted(request, "application/openapi+json");
            }

            @Override
            protected void setResponseContentType(HttpServletResponse response) {
                response.setContentType("application/openapi+json");
            }
        };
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
}
