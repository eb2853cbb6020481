package oracle.dbtools.standalone;

/**
 * The media types the server's resource handlers use.
 */
final class MimeTypes {
	private MimeTypes() {
	}

	/** Jetty's table of media types by file extension. */
	static org.eclipse.jetty.http.MimeTypes jettyMimeTypes() {
		return new org.eclipse.jetty.http.MimeTypes();
	}
}
