package oracle.dbtools.standalone;

import java.net.BindException;

/**
 * The server could not listen because its port is taken.
 */
public class PortInUseException extends StandaloneException {
	private static final long serialVersionUID = 1L;

	public PortInUseException(final int port, final BindException cause) {
		super("ERR_PORT_IN_USE", cause, Integer.toString(port));
	}

	public PortInUseException(final int port, final String host, final BindException cause) {
		super("ERR_PORT_IN_USE_HOST", cause, Integer.toString(port), host);
	}
}
