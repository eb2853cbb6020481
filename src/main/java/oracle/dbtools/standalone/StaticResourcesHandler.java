package oracle.dbtools.standalone;

import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves the files of the static resources folder; folders are not listed.
 */
class StaticResourcesHandler extends ResourceHandler {
	StaticResourcesHandler(final String resourceBase) {
		setResourceBase(resourceBase);
		setDirectoriesListed(false);
		setMimeTypes(MimeTypes.jettyMimeTypes());
		setEtags(true);
	}
}
