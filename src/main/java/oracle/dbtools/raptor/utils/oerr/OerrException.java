package oracle.dbtools.raptor.utils.oerr;

/**
 * A message lookup that failed: a bad code, no entry, or an unreadable data file.
 */
public class OerrException extends Exception {
	private static final long serialVersionUID = 1L;

	public OerrException(String message) {
		super(message);
	}

	public OerrException(Throwable cause) {
		super(cause);
	}
}
