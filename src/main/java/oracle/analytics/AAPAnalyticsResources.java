/*
 * Serves static files packaged on the class path under "adpanalytics-content/" to authenticated
 * callers at paths below "/_adpanalytics/", and only while the "feature.sdw" feature is enabled.
 * The injected constructor roots a resource container at that folder and wraps it in an HTTP
 * handler whose base path is "_adpanalytics". Each GET request is handed straight to that handler,
 * which resolves the path and writes the response.
 */
package oracle.analytics;

import java.io.IOException;
import java.sql.Connection;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet to serve static content (www) resources
 */
@Dispatches({@PathTemplate(value = "/_adpanalytics/:resourcePath*", overlaps = true),
			@PathTemplate("/_adpanalytics/")})
@EnabledBy("feature.sdw")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@Provides
public class AAPAnalyticsResources extends HttpServletBase {
    // Built once in the constructor and then shared by every request this servlet handles.
    private final HttpResourceHandler httpResources;
	private static final long serialVersionUID = -8907365415148532729L;

    @Inject
    AAPAnalyticsResources(ClassLoaderResources classLoaderResources, HttpResources httpResources, Connection conn) {
        Resources resources = ResourcesContainer.builder(classLoaderResources)
                .base("adpanalytics-content/")
                .build();
        // The base path given here matches the path templates dispatched to this servlet, so a
        // request for "/_adpanalytics/x" is looked up as "adpanalytics-content/x".
        this.httpResources = (HttpResourceHandler) httpResources.serve(resources)
                .basePath("_adpanalytics")
                .build();
    }

    @Override
    protected void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        // All lookup and response writing is left to the prebuilt handler.
        httpResources.service(req, resp);
    }
}
