/*
 * Immutable value for a whole module document: the reader produces it and the writer walks it. Its
 * Builder, which only this package can construct, collects the module's attributes and templates.
 * build copies the templates, so later builder calls don't change the module. originsAllowed
 * starts as an empty list and the builder never stores null, which lets the writer call isEmpty on
 * it without a null check.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A resource module document: name, URI prefix, whether it is published, page size, the origins allowed to call
 * it, its pre-hook and its templates.
 */
public final class XMLResourceModule {
    private final String name;
    private final String uriPrefix;
    private final boolean published;
    private final int pageSize;
    private final List<String> originsAllowed;
    private final String preHook;
    private final List<XMLResourceTemplate> templates;

    private XMLResourceModule(final Builder b) {
        name = b.name;
        uriPrefix = b.uriPrefix;
        published = b.published;
        pageSize = b.pageSize;
        originsAllowed = b.originsAllowed;
        preHook = b.preHook;
        // List.copyOf returns an unmodifiable list and throws NullPointerException on a null
        // template.
        templates = List.copyOf(b.templates);
    }

    public String name() {
        return name;
    }

    public String uriPrefix() {
        return uriPrefix;
    }

    public boolean published() {
        return published;
    }

    /** The page size, 0 when the module names none. */
    public int pageSize() {
        return pageSize;
    }

    public List<String> originsAllowed() {
        return originsAllowed;
    }

    public String preHook() {
        return preHook;
    }

    public List<XMLResourceTemplate> templates() {
        return templates;
    }

    public static final class Builder {
        private String name;
        private String uriPrefix;
        /**
         * False by default. The reader sets it to true unless the status attribute is exactly
         * NOT_PUBLISHED, so a missing status counts as published.
         */
        private boolean published;
        /**
         * Defaults to 0, where a handler defaults to -1. The writer always emits this value, so a
         * module written without a page size carries items-per-page="0".
         */
        private int pageSize;
        private List<String> originsAllowed = List.of();
        private String preHook;
        private final List<XMLResourceTemplate> templates = new ArrayList<>();

        Builder() {
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder uriPrefix(final String uriPrefix) {
            this.uriPrefix = uriPrefix;
            return this;
        }

        public Builder published(final boolean published) {
            this.published = published;
            return this;
        }

        public Builder pageSize(final int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder originsAllowed(final String... origins) {
            // Null gives an empty list; otherwise the list is a fixed-size view of the given
            // array. Blank or repeated origins are not checked.
            this.originsAllowed = origins == null ? List.of() : Arrays.asList(origins);
            return this;
        }

        public Builder preHook(final String preHook) {
            this.preHook = preHook;
            return this;
        }

        public Builder add(final Iterable<? extends XMLResourceTemplate> templates) {
            // Appends, so repeated calls add templates in call order.
            templates.forEach(this.templates::add);
            return this;
        }

        public XMLResourceModule build() {
            return new XMLResourceModule(this);
        }
    }
}
