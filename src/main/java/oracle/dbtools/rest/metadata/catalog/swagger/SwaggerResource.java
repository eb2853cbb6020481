/*
 * Filters and writes the rows of a module catalog query. Rows with no base_path are dropped, and
 * each kept row writes its name and a canonical link to its OpenAPI document.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.CatalogHyperlinks;
import oracle.dbtools.rest.resource.jdbc.JDBCItemFilter;

/**
 * Shows each module or object service (rows of <code>name</code> and <code>base_path</code>) linked to its OpenAPI
 * document.
 */
public class SwaggerResource implements JDBCItemFilter {
    private final CatalogHyperlinks links = new CatalogHyperlinks();

    @Override
    public boolean accept(final ResultSet row) throws SQLException {
        // The link needs base_path, since openApiCatalog calls startsWith on it.
        return row.getString("base_path") != null;
    }

    @Override
    public void properties(final ResultSet row, final JSONWriter json) throws SQLException {
        json.property("name", row.getString("name"));
    }

    @Override
    public void links(final UriRequest uri, final ResultSet row, final JSONWriter json) throws SQLException {
        // A base_path of "/hr/" becomes "open-api-catalog/hr/", resolved against the request.
        json.startObject().property("rel", "canonical")
            .property("href", uri.resolveLocation(links.openApiCatalog(row.getString("base_path"))))
            .property("mediaType", ContentTypes.OPEN_API_JSON.mediaType()).endObject();
    }
}
