/*
 * Immutable value for one handler that is read from or written to a module document. It is built
 * through the nested Builder, whose package-private constructor XMLResourceModules calls in
 * handlerBuilder. The constructor copies the parameters, so parameters added to the builder later
 * don't change a built handler, and it keeps the acceptable list as the builder made it. A missing
 * source becomes empty text, so content().text() is never null.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A <code>handler</code> of a resource template in a module document: the method it serves, its source type and
 * source, page size, accepted media types and parameters.
 */
public final class XMLResourceHandler {
    private final String method;
    private final String type;
    private final int pageSize;
    private final List<String> acceptable;
    private final Content content;
    private final List<XMLResourceParameter> parameters;

    private XMLResourceHandler(final Builder b) {
        method = b.method;
        type = b.type;
        pageSize = b.pageSize;
        acceptable = b.acceptable;
        content = new Content(b.content);
        // List.copyOf returns an unmodifiable copy and throws NullPointerException if any
        // parameter is null.
        parameters = List.copyOf(b.parameters);
    }

    public String method() {
        return method;
    }

    public String type() {
        return type;
    }

    /** The page size, -1 when the handler names none. */
    public int pageSize() {
        return pageSize;
    }

    /** The media types it accepts, null when any. */
    public List<String> acceptable() {
        return acceptable;
    }

    public Content content() {
        return content;
    }

    public List<XMLResourceParameter> parameters() {
        return parameters;
    }

    /**
     * The handler's source.
     */
    public static final class Content {
        private final String text;

        Content(final String text) {
            // A null source becomes "", so the writer always has text to put in its CDATA section.
            this.text = text == null ? "" : text;
        }

        public String text() {
            return text;
        }
    }

    public static final class Builder {
        private String method;
        private String type;
        /**
         * Starts at -1, so a handler whose document has no items-per-page reports none rather than
         * 0; the writer then leaves that attribute out.
         */
        private int pageSize = -1;
        private List<String> acceptable;
        private String content;
        private final List<XMLResourceParameter> parameters = new ArrayList<>();

        Builder() {
        }

        public Builder method(final String method) {
            this.method = method;
            return this;
        }

        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        public Builder pageSize(final int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder acceptable(final String... acceptable) {
            // Both null and an empty array store null, meaning any media type. For example,
            // acceptable() with no arguments gives null, and acceptable("application/json") gives
            // a one-element list.
            this.acceptable = acceptable == null || acceptable.length == 0 ? null : Arrays.asList(acceptable);
            return this;
        }

        public Builder content(final String content) {
            this.content = content;
            return this;
        }

        public Builder add(final Iterable<? extends XMLResourceParameter> parameters) {
            // Appends in iteration order. The reader calls it once per parameter element, so the
            // order follows the document.
            parameters.forEach(this.parameters::add);
            return this;
        }

        public XMLResourceHandler build() {
            return new XMLResourceHandler(this);
        }
    }
}
