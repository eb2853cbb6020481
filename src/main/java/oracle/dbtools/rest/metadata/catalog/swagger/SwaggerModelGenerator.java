package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;

/**
 * Writes the OpenAPI document of a resource module or an AutoREST object.
 */
public interface SwaggerModelGenerator {
    /** Writes the document of the module or object whose URI prefix is <em>path</em>; 404 when there is none. */
    void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException;

    /** Whether this generator writes the document the request asks for. */
    boolean canTransformRequest(HttpServletRequest request);

    void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module) throws JSONIOException, IOException;

    /** The OpenAPI paths of a route pattern (<code>emp/:id</code> is <code>/emp/{id}</code>) and their parameters. */
    TransformedURIEntity transformToOpenAPIUri(String inputURI);
}
