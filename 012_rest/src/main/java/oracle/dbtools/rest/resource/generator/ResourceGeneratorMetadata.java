package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * What a resource generator needs to produce a resource: its source (the SQL of a query) and its paging.
 */
public interface ResourceGeneratorMetadata {
    String content();

    PaginationMetadata pagination();

    interface Builder {
        Builder content(String content);

        Builder pagination(PaginationMetadata pagination);

        ResourceGeneratorMetadata build();
    }
}
