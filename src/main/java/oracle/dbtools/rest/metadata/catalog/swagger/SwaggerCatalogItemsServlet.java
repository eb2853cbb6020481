/*
 * Answers GET on open-api-catalog paths. It takes the matched "path" value, adds a leading "/" and
 * has the generator write the OpenAPI document for that base path.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The OpenAPI document at the catalog's canonical link of a module or object service:
 * <code>open-api-catalog/</code> followed by its base path (<code>open-api-catalog/hr/</code> for <code>/hr/</code>).
 */
@Provides(HttpServlet.class)
@Dispatches({ @PathTemplate("/open-api-catalog/:path*") })
public class SwaggerCatalogItemsServlet extends HttpServlet {
    private final SwaggerModelGenerator generator;
    private final PathTemplates paths;

    @Inject
    SwaggerCatalogItemsServlet(final SwaggerModelGenerator generator, final PathTemplates paths) {
        this.generator = generator;
        this.paths = paths;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // A request for open-api-catalog/hr/ yields "hr/", and the generator gets "/hr/", the form
        // that base paths take in the catalog links.
        generator.handleMetadata(request, response, "/" + paths.matchedTemplate(request).parameters().get("path"));
    }

    private static final long serialVersionUID = 1L;
}
