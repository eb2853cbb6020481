package oracle.dbtools.standalone;

import java.util.Set;

import org.eclipse.jetty.util.security.Credential;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;

/**
 * A user of a {@link Realm}: a stored credential and the roles held.
 */
public final class User {
	private final String name;
	private final Credential credential;
	private final Set<String> roles;

	User(final String name, final Credential credential, final Set<String> roles) {
		this.name = name;
		this.credential = credential;
		this.roles = roles;
	}

	/** Whether the password matches the stored credential. */
	public boolean validate(final char[] password) {
		return credential.check(new String(password));
	}

	public boolean isInRole(final String role) {
		return roles.contains(role);
	}

	/** The user as a principal in its roles. */
	public RoleBasedPrincipal principal(final RoleBasedPrincipals principals) {
		return principals.principal(name, roles.toArray(new String[0]));
	}
}
