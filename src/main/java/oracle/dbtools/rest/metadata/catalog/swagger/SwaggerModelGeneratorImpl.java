package oracle.dbtools.rest.metadata.catalog.swagger;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * The Swagger 2.0 document of a module or object service of the request's schema, as
 * <code>application/openapi+json</code> (the media type of the catalog's links) in UTF-8.
 */
@Provides
public class SwaggerModelGeneratorImpl extends SwaggerModelGeneratorBase {
    @Inject
    SwaggerModelGeneratorImpl(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json,
            ResourceModulePatterns routes, SQLParameters sqlParams) {
        super(conn, jdbc, stmts, json, routes, new BindExtractorImpl(), sqlParams, new ORDSTypes());
    }

    /** The one document the catalog links to, whatever the request accepts. */
    @Override
    public boolean canTransformRequest(HttpServletRequest request) {
        return isAccepted(request, null);
    }

    @Override
    protected void setResponseContentType(HttpServletResponse response) {
        response.setContentType(ContentTypes.OPEN_API_JSON.mediaType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }
}
