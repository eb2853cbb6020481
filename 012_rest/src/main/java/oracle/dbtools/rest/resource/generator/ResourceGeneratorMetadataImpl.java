package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

public final class ResourceGeneratorMetadataImpl implements ResourceGeneratorMetadata {
    /** The page of a collection when the metadata names none. */
    static final PaginationMetadata DEFAULT_PAGINATION = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);

    private final String content;
    private final PaginationMetadata pagination;

    private ResourceGeneratorMetadataImpl(final String content, final PaginationMetadata pagination) {
        this.content = content;
        this.pagination = pagination == null ? DEFAULT_PAGINATION : pagination;
    }

    public static Builder builder() {
        return new Builder() {
            private String content;
            private PaginationMetadata pagination;

            @Override
            public Builder content(final String content) {
                this.content = content;
                return this;
            }

            @Override
            public Builder pagination(final PaginationMetadata pagination) {
                this.pagination = pagination;
                return this;
            }

            @Override
            public ResourceGeneratorMetadata build() {
                return new ResourceGeneratorMetadataImpl(content, pagination);
            }
        };
    }

    @Override
    public String content() {
        return content;
    }

    @Override
    public PaginationMetadata pagination() {
        return pagination;
    }
}
