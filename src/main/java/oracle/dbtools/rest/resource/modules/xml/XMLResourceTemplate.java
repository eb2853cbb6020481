/*
 * Holds one template as an immutable value: callers set pattern, priority, entity tag and handlers
 * on a Builder, then build() copies them into the template once, and the builder can go on
 * changing without touching templates built earlier.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>template</code> of a module document: its URI pattern, priority, entity tag (null for none, empty for a
 * hash of the resource, else the query whose result is the tag) and handlers.
 */
public final class XMLResourceTemplate {
    private final String pattern;
    private final int priority;
    private final String etag;
    private final List<XMLResourceHandler> handlers;

    private XMLResourceTemplate(final Builder b) {
        pattern = b.pattern;
        priority = b.priority;
        etag = b.etag;
        // List.copyOf fixes the handlers at build time and throws NullPointerException for a null
        // handler.
        handlers = List.copyOf(b.handlers);
    }

    public String pattern() {
        return pattern;
    }

    public int priority() {
        return priority;
    }

    public String etag() {
        return etag;
    }

    public List<XMLResourceHandler> handlers() {
        return handlers;
    }

    public static final class Builder {
        private String pattern;
        /**
         * Left unset, the priority is 0 and pattern and etag are null.
         */
        private int priority;
        private String etag;
        private final List<XMLResourceHandler> handlers = new ArrayList<>();

        /**
         * Package-private, so only code in this package can start a builder.
         */
        Builder() {
        }

        public Builder pattern(final String pattern) {
            this.pattern = pattern;
            return this;
        }

        public Builder priority(final int priority) {
            this.priority = priority;
            return this;
        }

        public Builder etag(final String etag) {
            this.etag = etag;
            return this;
        }

        /**
         * Appends in iteration order; repeated calls accumulate and duplicates are kept.
         */
        public Builder add(final Iterable<? extends XMLResourceHandler> handlers) {
            handlers.forEach(this.handlers::add);
            return this;
        }

        public XMLResourceTemplate build() {
            return new XMLResourceTemplate(this);
        }
    }
}
