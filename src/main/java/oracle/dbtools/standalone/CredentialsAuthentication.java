package oracle.dbtools.standalone;

import java.io.IOException;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The server's own authentication: HTTP Basic credentials of a user of the credentials file (the one the shutdown
 * handler reads) make that user the request's principal, in the roles the file gives. It runs before the URL
 * mapping, so the database logon is not tried for such a user.
 */
@Provides
@Priority(value = Integer.MAX_VALUE - 10, ring = 0)
public class CredentialsAuthentication extends HttpFilter {
	private final Path credentials;
	private final RoleBasedPrincipals principals;

	@Inject
	CredentialsAuthentication(@Optional ConfigurationContext conf, RoleBasedPrincipals principals) {
		this.credentials = conf == null ? null : StandaloneConfiguration.credentials(conf);
		this.principals = principals;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		final NameCallback name = new NameCallback("username");
		final PasswordCallback password = new PasswordCallback("password", false);
		new HttpBasicAuthentication(request).handle(new Callback[] {name, password});
		final User user = credentials == null || name.getName() == null ? null : ModifyUser.realm(credentials).user(name.getName());
		chain.doFilter(user == null || !user.validate(password.getPassword()) ? request
				: HttpRequests.getInstance().modify(request).principal(user.principal(principals)).build(), response);
	}
}
