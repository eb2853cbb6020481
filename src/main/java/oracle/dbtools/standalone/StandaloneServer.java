package oracle.dbtools.standalone;

import java.net.URI;

import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.server.Server;

/**
 * A running standalone server, at the address of its web application.
 */
public class StandaloneServer implements AutoCloseable {
	private final Log log;
	private final URI uri;
	private final Server server;

	StandaloneServer(final Log log, final URI uri, final Server server) {
		this.log = log;
		this.uri = uri;
		this.server = server;
	}

	/** The address of the web application. */
	public URI uri() {
		return uri;
	}

	/** Waits until the server has stopped. */
	public void join() throws InterruptedException {
		server.join();
	}

	/** Stops the server. */
	@Override
	public void close() {
		try {
			server.stop();
		} catch (Exception e) {
			log.warning(e);
		}
	}
}
