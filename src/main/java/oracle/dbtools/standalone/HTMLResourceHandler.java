package oracle.dbtools.standalone;

import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves the document root: the files of a folder, with its welcome pages.
 */
class HTMLResourceHandler extends ResourceHandler {
}
