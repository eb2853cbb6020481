package oracle.dbtools.standalone;

/**
 * A failure to configure or start the standalone server, with its message taken from
 * {@link StandaloneMessages}.
 */
public class StandaloneException extends Exception {
	private static final long serialVersionUID = 1L;

	public StandaloneException(final String key, final Throwable cause, final Object... args) {
		super(StandaloneMessages.format(key, args), cause);
	}
}
