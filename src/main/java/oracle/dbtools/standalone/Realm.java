package oracle.dbtools.standalone;

import java.util.Map;

/**
 * The users allowed to administer the standalone server, by name.
 */
public final class Realm {
	private final Map<String, User> users;

	Realm(final Map<String, User> users) {
		this.users = users;
	}

	/** The user of that name, or null. */
	public User user(final String name) {
		return users.get(name);
	}
}
