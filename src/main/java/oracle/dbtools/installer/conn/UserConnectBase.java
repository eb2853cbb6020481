package oracle.dbtools.installer.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Connects to the installer's database over JDBC, at the URL the pool's settings or the install
 * parameters give.
 */
public abstract class UserConnectBase {
	private static final String AS_SYSDBA = " AS SYSDBA";

	/**
	 * A password starting with "@" is decoded first. A user named "NAME AS SYSDBA" logs on as NAME
	 * with the SYSDBA role.
	 */
	protected Connection getDbConnection(Configuration conf, Map<String, String> params, String user,
			String encryptPassword, boolean privileged) throws Exception {
		String url = UserConnect.getDBUrl(conf, params);
		Properties info = new Properties();
		String username = user;
		if (user != null && user.toUpperCase(Locale.ROOT).endsWith(AS_SYSDBA)) {
			username = user.substring(0, user.length() - AS_SYSDBA.length()).trim();
			info.put("internal_logon", "sysdba");
		}
		if (username != null) {
			info.put("user", username);
		}
		if (encryptPassword != null) {
			info.put("password", encryptPassword.startsWith("@") ? Passwords.comingIn(encryptPassword.substring(1))
					: encryptPassword);
		}
		return DriverManager.getConnection(url, info);
	}
}
