/*
 * Stores the request's scope of services as a request attribute and reads it back from there.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The request scope travels with the request as the attribute
 * {@link InstanceLocator#INSTANCE_LOCATOR_ATTRIBUTE}.
 */
@Provides
public class ServletRequests {
    private static final ServletRequests INSTANCE = new ServletRequests();

    public static ServletRequests getInstance() {
        return INSTANCE;
    }

    public Services services(ServletRequest request) {
        // Returns null when no scope has been stored, and fails with ClassCastException when the
        // attribute holds anything else.
        return (Services) request.getAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE);
    }

    public void services(ServletRequest request, Services services) {
        // Replaces any scope already stored on the request.
        request.setAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, services);
    }
}
