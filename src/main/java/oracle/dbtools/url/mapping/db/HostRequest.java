package oracle.dbtools.url.mapping.db;

/**
 * A request known only by its host name.
 */
public final class HostRequest {
	private final String host;

	private HostRequest(String host) {
		this.host = host;
	}

	public static HostRequest from(String host) {
		return new HostRequest(host);
	}

	public String host() {
		return host;
	}
}
