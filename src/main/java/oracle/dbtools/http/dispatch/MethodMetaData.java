/*
 * Immutable record of one HTTP method served by a path template. It is built through a Builder
 * that fixes the method name at creation and lets page size, handle and pagination be set in any
 * order before build.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * A method a path template serves: its page size, how it pages and the handle of what serves it.
 */
public final class MethodMetaData {
    private final String method;
    private final int pageSize;
    private final Object handle;
    private final PaginationStrategy pagination;

    private MethodMetaData(final Builder b) {
        method = b.method;
        pageSize = b.pageSize;
        handle = b.handle;
        pagination = b.pagination;
    }

    /**
     * The method name is kept as given, with no check or change of case.
     */
    public static Builder builder(final String method) {
        return new Builder(method);
    }

    public String method() {
        return method;
    }

    public int pageSize() {
        return pageSize;
    }

    public Object handle() {
        return handle;
    }

    public PaginationStrategy pagination() {
        return pagination;
    }

    public static final class Builder {
        private final String method;
        /**
         * Defaults to 0 when never set; no range check is made.
         */
        private int pageSize;
        private Object handle;
        /**
         * Defaults to PaginationStrategy.NONE rather than null, so a method built without
         * pagination still reports a strategy.
         */
        private PaginationStrategy pagination = PaginationStrategy.NONE;

        private Builder(final String method) {
            this.method = method;
        }

        public Builder pageSize(final int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder handle(final Object handle) {
            this.handle = handle;
            return this;
        }

        public Builder pagination(final PaginationStrategy pagination) {
            this.pagination = pagination;
            return this;
        }

        public MethodMetaData build() {
            return new MethodMetaData(this);
        }
    }
}
