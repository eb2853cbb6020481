/*
 * Wraps a module's dispatch metadata so the dispatcher can route a request to it, then serves the
 * request through a JDBCResource found in that request's service scope. metaData returns the
 * metadata unchanged. dispatch casts the method's handle to JDBCChosenResource and the request to
 * HttpServletRequest, so both must be of those types. Resources are asked in the order the scope
 * yields them, and the first non-null metadata wins; its source type picks the generator.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * A resource module loaded from the metadata schema, dispatchable by its metadata.
 */
public class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {
    private final ServletRequests requests;
    private final DispatchMetaData metaData;

    public JDBCDispatchMetaData(final ServletRequests requests, final DispatchMetaData metaData) {
        this.requests = requests;
        this.metaData = metaData;
    }

    @Override
    public DispatchMetaData metaData() {
        return metaData;
    }

    /**
     * The first {@link JDBCResource} of the request's scope that knows the chosen handler gives its metadata, and the
     * generator of its source type answers.
     */
    @Override
    public void dispatch(final ServletRequest request, final HttpServletResponse response, final MethodMetaData method)
        throws IOException {
        // The scope is looked up for each request, so the resources and the generators come from
        // that request's services.
        final Services scope = requests.services(request);
        for (final JDBCResource resource : scope.select(JDBCResource.class)) {
            // A handle of any other type makes this cast throw ClassCastException before any
            // resource is asked.
            final ResourceGeneratorMetadata metadata = resource.generatorMetadata((JDBCChosenResource) method.handle());
            if (metadata != null) {
                final HttpServletRequest http = (HttpServletRequest) request;
                scope.acquire(ResourceGenerators.class).generate(metadata.sourceType(), metadata, http, response);
                return;
            }
        }
        // Reached both when the scope holds no JDBCResource and when every one of them returns
        // null.
        throw new NotFoundException();
    }
}
