package oracle.dbtools.standalone;

import java.net.UnknownHostException;

/**
 * The host the server should listen on is not known.
 */
public class InvalidHostException extends StandaloneException {
	private static final long serialVersionUID = 1L;

	public InvalidHostException(final String host, final UnknownHostException cause) {
		super("ERR_INVALID_HOST", cause, host);
	}
}
