package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.util.security.Credential;

/**
 * The users of the credentials file: one line per user, {@code name: credential[,role…]}, where the credential is
 * a password, plain or in one of Jetty's forms ({@code OBF:}, {@code MD5:}, {@code CRYPT:}).
 */
public final class ModifyUser {
	private ModifyUser() {
	}

	/** The users of the file; none when it does not exist. */
	public static Realm realm(final Path credentials) {
		final Map<String, User> users = new LinkedHashMap<>();
		if (Files.exists(credentials)) {
			final Properties lines = new Properties();
			try (InputStream in = Files.newInputStream(credentials)) {
				lines.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			for (String name : lines.stringPropertyNames()) {
				final String[] fields = lines.getProperty(name).split(",");
				final Set<String> roles = new LinkedHashSet<>();
				for (int i = 1; i < fields.length; ++i) {
					roles.add(fields[i].trim());
				}
				users.put(name, new User(name, Credential.getCredential(fields[0].trim()), roles));
			}
		}
		return new Realm(users);
	}
}
