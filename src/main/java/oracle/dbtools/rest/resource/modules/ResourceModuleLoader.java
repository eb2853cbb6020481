package oracle.dbtools.rest.resource.modules;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.Dispatchable;

/**
 * Loads the resource modules that may serve a request.
 */
public interface ResourceModuleLoader {
    /** The modules whose base path starts the request's path, with their templates and handlers. */
    Iterable<Dispatchable<ServletRequest>> candidates(ServletRequest req);
}
