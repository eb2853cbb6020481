package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A route pattern made into OpenAPI paths: one path per choice of its optional parameters, and the path parameters.
 */
public class TransformedURIEntity {
    private final List<SwaggerURIParameter> parameters = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();

    public List<SwaggerURIParameter> getParameters() {
        return parameters;
    }

    public List<String> getURIs() {
        return uris;
    }
}
