/*
 * Holds resource generator metadata as an immutable value made by a mutable builder: callers get
 * an Impl from builder(), set fields or copy them from existing metadata with from(), and call
 * build(), which passes the builder to the constructor to copy its state. The constructor is
 * protected and takes an Impl, so subclasses of both can reuse that path for more specific
 * metadata. A missing pagination becomes DEFAULT_PAGINATION at build time, and the parameter list
 * is snapshotted, so later builder calls do not change metadata already built.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

public class ResourceGeneratorMetadataImpl implements ResourceGeneratorMetadata {
    /** The page of a collection when the metadata names none. */
    static final PaginationMetadata DEFAULT_PAGINATION = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);

    private final String content;
    private final PaginationMetadata pagination;
    private final RoutePattern pattern;
    private final boolean editable;
    private final String etag;
    private final String sourceType;
    private final List<String> allowedOrigins;
    private final List<ResourceGeneratorParameter> parameters;
    private final boolean hasMetadata;

    protected ResourceGeneratorMetadataImpl(final Impl b) {
        this.content = b.content;
        // Applied at build time, so calling pagination(null) on the builder also falls back to 25
        // rows by item offset.
        this.pagination = b.pagination == null ? DEFAULT_PAGINATION : b.pagination;
        this.pattern = b.pattern;
        this.editable = b.editable;
        this.etag = b.etag;
        this.sourceType = b.sourceType;
        // The list is shared, not copied: it is the immutable list made by allowedOrigins(...) or,
        // after from(), whatever list the source metadata returned.
        this.allowedOrigins = b.allowedOrigins;
        // List.copyOf makes an unmodifiable snapshot, so add() on the builder after build() does
        // not reach this metadata; it throws NullPointerException if any added parameter is null.
        this.parameters = List.copyOf(b.parameters);
        this.hasMetadata = b.hasMetadata;
    }

    /**
     * Each call returns a new, empty builder: no origins, no parameters, editable and hasMetadata
     * false, and every other field null until set.
     */
    public static Builder builder() {
        return new Impl();
    }

    /** A builder that more specific metadata builders extend. */
    protected static class Impl implements Builder {
        private String content;
        private PaginationMetadata pagination;
        private RoutePattern pattern;
        private boolean editable;
        private String etag;
        private String sourceType;
        /**
         * Starts as an empty immutable list so metadata built without origins returns an empty
         * list rather than null.
         */
        private List<String> allowedOrigins = List.of();
        /**
         * Final and appended to by both add() and from(), so calling from() after add(), or from()
         * twice, accumulates parameters instead of replacing them.
         */
        private final List<ResourceGeneratorParameter> parameters = new ArrayList<>();
        private boolean hasMetadata;

        /** Starts with the values of <em>metadata</em>. */
        public Impl from(final ResourceGeneratorMetadata metadata) {
            content = metadata.content();
            pagination = metadata.pagination();
            pattern = metadata.pattern();
            editable = metadata.editable();
            etag = metadata.etag();
            sourceType = metadata.sourceType();
            allowedOrigins = metadata.allowedOrigins();
            parameters.addAll(metadata.parameters());
            hasMetadata = metadata.hasMetadata();
            return this;
        }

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
        public Builder pattern(final RoutePattern pattern) {
            this.pattern = pattern;
            return this;
        }

        @Override
        public Builder editable(final boolean editable) {
            this.editable = editable;
            return this;
        }

        @Override
        public Builder etag(final String etag) {
            this.etag = etag;
            return this;
        }

        @Override
        public Builder sourceType(final String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        @Override
        public Builder allowedOrigins(final String... origins) {
            // List.of rejects a null array or any null origin with NullPointerException; each call
            // replaces the earlier origins rather than adding to them.
            this.allowedOrigins = List.of(origins);
            return this;
        }

        @Override
        public Builder add(final ResourceGeneratorParameter parameter) {
            parameters.add(parameter);
            return this;
        }

        @Override
        public Builder hasMetadata(final boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return this;
        }

        @Override
        public ResourceGeneratorMetadata build() {
            // The builder stays usable after build(); building again yields separate metadata that
            // reflects any later changes.
            return new ResourceGeneratorMetadataImpl(this);
        }
    }

    @Override
    public String content() {
        return content;
    }

    @Override
    public PaginationMetadata pagination() {
        return pagination;
    }

    @Override
    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public boolean editable() {
        return editable;
    }

    @Override
    public String etag() {
        return etag;
    }

    @Override
    public String sourceType() {
        return sourceType;
    }

    @Override
    public List<String> allowedOrigins() {
        return allowedOrigins;
    }

    @Override
    public List<ResourceGeneratorParameter> parameters() {
        return parameters;
    }

    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }
}
