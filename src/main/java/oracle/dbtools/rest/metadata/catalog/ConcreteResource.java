/*
 * Filters and writes the rows of a services catalog query. A row is kept only when its route
 * pattern, built from base_path and pattern, has nothing but literal and separator tokens. For
 * each kept row it writes a name property when the query has that column, followed by three links
 * resolved against the request.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.JDBCItemFilter;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Shows the services (rows of <code>base_path</code>, <code>pattern</code> and maybe <code>name</code>) whose
 * route has no parameters, linked to what they describe, their metadata and their module's OpenAPI document.
 */
public class ConcreteResource implements JDBCItemFilter {
    private final ResourceModulePatterns routes;
    /**
     * Builds catalog locations relative to the schema base, and uri.resolveLocation makes them
     * absolute.
     */
    private final CatalogHyperlinks links = new CatalogHyperlinks();

    public ConcreteResource(final ResourceModulePatterns routes) {
        this.routes = routes;
    }

    @Override
    public boolean accept(final ResultSet row) throws SQLException {
        for (final PathToken token : route(row).tokens()) {
            // Any token of another kind, such as a parameter, drops the row.
            if (token.type() != PathToken.Type.LITERAL && token.type() != PathToken.Type.SEPARATOR) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void properties(final ResultSet row, final JSONWriter json) throws SQLException {
        for (int i = 1; i <= row.getMetaData().getColumnCount(); ++i) {
            // The column is looked up by label, ignoring case, so queries without a name column
            // write no name.
            if ("name".equalsIgnoreCase(row.getMetaData().getColumnLabel(i))) {
                json.property("name", row.getString(i));
            }
        }
    }

    @Override
    public void links(final UriRequest uri, final ResultSet row, final JSONWriter json) throws SQLException {
        // The route's string form is the path for the links; for "/hr/emp/" they are "hr/emp/" and
        // "metadata-catalog/hr/emp/".
        final String path = route(row).toString();
        json.startObject().property("rel", "describes").property("href", uri.resolveLocation(links.describes(path))).endObject();
        json.startObject().property("rel", "canonical").property("href", uri.resolveLocation(links.metadataCatalog(path, false)))
            .property("mediaType", ContentTypes.JSON.mediaType()).endObject();
        // This link points to the OpenAPI document of the whole base path, not of this one
        // service.
        json.startObject().property("rel", "alternate")
            .property("href", uri.resolveLocation(links.openApiCatalog(row.getString("base_path"))))
            .property("mediaType", ContentTypes.OPEN_API_JSON.mediaType()).endObject();
    }

    private RoutePattern route(final ResultSet row) throws SQLException {
        return routes.servicePattern(row.getString("base_path"), row.getString("pattern"));
    }
}
