package oracle.dbtools.rest.resource.generator;

import java.util.List;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * What a resource generator needs to produce a resource: its source (the SQL of a query) and its paging; for a
 * module's handler also its route, whether it takes writes, its entity tag, source type, allowed origins and
 * parameters.
 */
public interface ResourceGeneratorMetadata {
    String content();

    PaginationMetadata pagination();

    RoutePattern pattern();

    boolean editable();

    /** Null for no entity tag, empty for a hash of the resource, else the query giving the tag. */
    String etag();

    String sourceType();

    List<String> allowedOrigins();

    List<ResourceGeneratorParameter> parameters();

    /** Whether the resource links to a description of itself. */
    boolean hasMetadata();

    interface Builder {
        Builder content(String content);

        Builder pagination(PaginationMetadata pagination);

        Builder pattern(RoutePattern pattern);

        Builder editable(boolean editable);

        Builder etag(String etag);

        Builder sourceType(String sourceType);

        Builder allowedOrigins(String... origins);

        Builder add(ResourceGeneratorParameter parameter);

        Builder hasMetadata(boolean hasMetadata);

        ResourceGeneratorMetadata build();
    }
}
