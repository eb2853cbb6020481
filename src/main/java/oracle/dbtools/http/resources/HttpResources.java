/*
 * Hands out builders that turn a set of resources and a base path into a handler for serving them.
 */
package oracle.dbtools.http.resources;

import javax.inject.Inject;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves static resources over HTTP.
 */
@Provides
public class HttpResources {
    @Inject
    HttpResources() {
    }

    /**
     * Each call starts a fresh builder, so base paths set on one builder never leak into another.
     */
    public Builder serve(Resources resources) {
        return new Builder(resources);
    }

    public static class Builder {
        private final Resources resources;
        /**
         * With the default empty base path the handler's prefix becomes "/", which puts the
         * resources at the root of the context.
         */
        private String basePath = "";

        Builder(Resources resources) {
            this.resources = resources;
        }

        /** The path segment(s), after the context path, under which the resources are found. */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public HasServletResponse build() {
            // The handler trims leading and trailing slashes from the base path, so "docs",
            // "/docs" and "docs/" all serve under "/docs/".
            return new HttpResourceHandler(resources, basePath);
        }
    }
}
