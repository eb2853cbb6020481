/*
 * Builds the JDBC URL and connection factory type for the installer, either from a Configuration
 * or from a map of install parameters, and opens user connections through the inherited
 * getDbConnection. getDBUrl(Configuration, Map) and getConnectionFactoryType(Configuration, Map)
 * pick their source in the same order: a non-null Configuration wins, otherwise the map is used.
 * For the map, getDBUrl(Map) chooses a branch by "db.connectionType" and checks that branch's
 * required keys. It throws an InstallerException that names each missing key.
 */
package oracle.dbtools.installer.conn;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DatabaseURL;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * UserConnect Retrieve the user's connection
 **/
public class UserConnect extends UserConnectBase {

	/**
	 * Value that checkUsername substitutes for a plain SYS user name.
	 */
	private static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";
	public final static int INSUFFICIENT_PRIVILEGES = 1031; // ORA-01031: insufficient privileges
	public final static int INVALID_USERNAME_PASSWORD = 1017; // ORA-01017: invalid username/password
	public final static int MAX_INVALID_PW_ALLOWED = 2; // maximum allowed
	public final static int MAX_INVALID_USR_ALLOWED = 4; // maximum allowed
	public final static int NO_DATA_FOUND = 1403;

	/**
	 * getConnection connect to a user.
	 * 
	 * @param conf
	 *            db configuration
	 * @param installParams
	 *            install parameters
	 * @param username
	 *            username use to connect
	 * @param encryptPassword
	 *            password use to connect
	 * @throws Exception
	 * 
	 */
	public static Connection getConnection(Configuration conf, Map<String,String> installParams,
			String username, String encryptPassword) throws Exception {
		
		// A fresh instance is made per call; the trailing false is the only difference from
		// getPrivilegeUserConnection, which passes true.
		UserConnect userConnect = new UserConnect();
		return userConnect.getDbConnection(conf, installParams, username, encryptPassword, false);	
	}

	public static Connection getPrivilegeUserConnection(Configuration conf,Map<String,String> installParams ,
			String username, String encryptPassword) throws Exception {
		
		UserConnect userConnect = new UserConnect();
		return userConnect.getDbConnection(conf, installParams, username,
				encryptPassword, true);	}

	public static String getDBUrl(Map<String, String> installParams) throws InstallerException {
		String url = null;
		String errMsg = null;
		DatabaseURLs urls = new DatabaseURLs();
		DatabaseURL.Builder builder = urls.builder();
		// A missing or empty connection type falls back to "basic", and a missing driver type
		// falls back to "thin".
		String dbConnType = !nullOrEmpty(installParams.get("db.connectionType")) ? installParams
				.get("db.connectionType") : "basic";
		String dbDriverType = !nullOrEmpty(installParams.get("jdbc.DriverType")) ? installParams
				.get("jdbc.DriverType") : "thin";
		DatabaseURL.ConnectionType connType = DatabaseURL.ConnectionType.from(dbConnType);
		DatabaseURL.DriverType driverType = DatabaseURL.DriverType.from(dbDriverType);
		// This can throw before any URL work when the type is "customurl" and "db.customURL" is
		// missing.
		builder.connectionFactoryType(getConnectionFactoryType(installParams));
		builder.connectionType(connType);
		builder.driverType(driverType);

		// The switch compares the raw string, so only the exact lower-case values "basic", "tns"
		// and "customurl" reach a branch; anything else sets an invalid-value message.
		switch (dbConnType) {
			case "basic":
				String host = installParams.get("db.hostname");
				String port = installParams.get("db.port");
				String serviceName = installParams.get("db.servicename");
				String sid = installParams.get("db.sid");
				// Host and port are both required, plus at least one of service name or SID.
				if (!nullOrEmpty(host) && !nullOrEmpty(port)
						&& (!nullOrEmpty(serviceName) || !nullOrEmpty(sid))) {

					builder.host(installParams.get("db.hostname"));
					// A non-numeric port throws NumberFormatException here, not an
					// InstallerException.
					builder.port(Integer.parseInt(installParams.get("db.port")));
					// When both are given, the service name is used and the SID is ignored.
					if (!nullOrEmpty(serviceName)) {
						builder.service(serviceName);
					} else {
						builder.sid(sid);
					}

					url = builder.build().url();
				} else {
					// Collects every missing key, space-separated; with host and port absent but a
					// SID present the message argument is "db.hostname db.port ".
					StringBuilder sb = new StringBuilder();
					if (nullOrEmpty(host)) {
						sb.append("db.hostname").append(" ");
					}
					if (nullOrEmpty(port)) {
						sb.append("db.port").append(" ");
					}
					if (nullOrEmpty(serviceName) && nullOrEmpty(sid)) {
						sb.append(SetupMessages.get("ERR_CONN_SRVC_SID"));
					}
					errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
				}
				break;
			case "tns":
				String tnsAlias = installParams.get("db.tnsAliasName");
				String tnsFldr = installParams.get("db.tnsDirectory");

				if (!nullOrEmpty(tnsAlias) && !nullOrEmpty(tnsFldr)) {
					builder.tnsAliasName(tnsAlias);
					Path tnsPath = Paths.get(tnsFldr);
					builder.tnsFolder(tnsPath);
					url = builder.build().url();
				} else {
					StringBuilder sb = new StringBuilder();
					if (nullOrEmpty(tnsAlias)) {
						sb.append("db.tnsAliasName").append(" ");
					}
					if (nullOrEmpty(tnsFldr)) {
						sb.append("db.tnsDirectory");
					}
					errMsg = SetupMessages.format("ERR_MISSING_PARAM", sb.toString());
				}
				break;
			case "customurl":
				String customurl = installParams.get("db.customURL");
				if (!nullOrEmpty(customurl)) {
					builder.customURL(customurl);
					url = builder.build().url();
				} else {
					errMsg = SetupMessages.format("ERR_MISSING_PARAM", "db.customURL");
				}
				break;
			default:
				errMsg = SetupMessages.format("ERR_PARAM_INVALID_VALUE", "db.connectionType",
						dbConnType);
				break;
		}
		// An empty URL with no error message still throws, using a generic text.
		if (!nullOrEmpty(url)) {
			return url;
		} else if (errMsg != null) {
			throw new InstallerException(errMsg);
		} else {
			throw new InstallerException("Unknown error occurred");
		}

	}

	/**
	 * Returns null for a null configuration.
	 */
	public static String getDBUrl(Configuration conf) {
		if (conf != null) {
			DatabaseURLs urls = new DatabaseURLs();
			return urls.getURL(conf);
		}
		return null;
	}

	public static ConnectionFactoryType getConnectionFactoryType(
			Map<String, String> installParams) throws InstallerException {
		String connectionType = installParams.get("db.connectionType");
		// Only a custom URL that does not start with "jdbc:oracle" (case-insensitive) gives
		// CUSTOM; "JDBC:ORACLE:thin:@h:1521/s" stays DEFAULT, as do all other connection types.
		if ("customurl".equals(connectionType)) {
			String customUrl = installParams.get("db.customURL");

			if (nullOrEmpty(customUrl)) {
				throw new InstallerException("The db.customURL parameter is missing");
			}

			if (!customUrl.toLowerCase().startsWith("jdbc:oracle")) {
				return ConnectionFactoryType.CUSTOM;
			}
		}

		return ConnectionFactoryType.DEFAULT;
	}

	public static ConnectionFactoryType getConnectionFactoryType(Configuration conf,
			Map<String, String> connParams) throws InstallerException {
		ConnectionFactoryType connFactType;
		if (conf != null) {
			connFactType = ConnectionFactoryType.connectionFactoryType(conf);
		} else {
			// An explicit "conn.factory.type" overrides URL inspection; it is upper-cased for
			// valueOf, which throws IllegalArgumentException for an unknown name.
			String moniker = connParams.get("conn.factory.type");
			if (nullOrEmpty(moniker)) {
				connFactType = getConnectionFactoryType(connParams);
			} else {
				connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
			}
		}
		return connFactType;
	}

	public static String getDBUrl(Configuration conf, Map<String, String> connParams) throws InstallerException {
		String url;
		if (conf != null) {
			url = getDBUrl(conf);
		} else {
			// A "db.url" entry is used as-is, even if empty, and only a null value falls back to
			// building the URL from the parameters.
			url = connParams.get("db.url");
			if (url == null) {
				url = getDBUrl(connParams);
			}
		}
		return url;
	}

	/* check if user is SYS */
	public static String checkUsername(String user) {
		String username = user;
		// Matching trims and ignores case, so " sys " becomes "SYS AS SYSDBA"; any other value,
		// including null, is returned unchanged and untrimmed.
		if (!nullOrEmpty(user) && "SYS".equals(user.trim().toUpperCase())) {
			username = SYS_AS_SYSDBA;
		}
		return username;
	}
}
