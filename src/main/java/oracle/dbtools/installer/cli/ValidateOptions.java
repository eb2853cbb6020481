/*
 * Checks a map of command line option names and values for basic consistency. A builder takes the
 * map, and isValidOptions runs four independent checks in turn: pool name, connection type,
 * container options and PL/SQL gateway settings. Each check returns either nothing or messages
 * that end in a newline. All messages are gathered and logged at severe level together, so every
 * problem is reported at once instead of stopping at the first.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

public class ValidateOptions {
	public static Builder builder(Log log) throws IOException {
		return new Builder(log);
	}

	public static class Builder {
		private Map<String, String> cmdLineOptions;
		private final Log log;

		Builder(Log log) {
			this.log = log;
		}

		public ValidateOptions build() {
			// A missing map becomes an empty one, so the checks can call containsKey and get
			// without null tests. With an empty map, none of the checks has anything to report.
			if (this.cmdLineOptions == null) {
				this.cmdLineOptions = Maps.empty();
			}
			return new ValidateOptions(this.log, this.cmdLineOptions);
		}
		
		public Builder options(Map<String,String> cliOptions) {
			this.cmdLineOptions = cliOptions;
			return this;
		}
	}

	private ValidateOptions(Log log, Map<String,String> cmdLineOptions) {
		this.log = log;
		this.cmdLineOptions = cmdLineOptions;
	}
	
	/**
	 * Perform basic validation of the command line options.
	 * Report all the errors, rather than returning at the
	 * first error found. 
	 * 
	 * @return true if valid, false otherwise 
	 * @throws Exception
	 */
	public boolean isValidOptions() throws Exception {
		StringBuilder errors = new StringBuilder(20);
		String errMsg;
		
		// validate the db-pool option if it exists
		if (cmdLineOptions.containsKey("db-pool")) {
			// The pool name is checked only when the key is present. A key that is present but has
			// an empty value is reported as a missing value.
			errMsg = validateDbPoolName();
			if (!NullOrEmpty.nullOrEmpty(errMsg))
				errors.append(errMsg);
		}
		errMsg = validateConnectionOptions();
		if (!NullOrEmpty.nullOrEmpty(errMsg))
			errors.append(errMsg);
		errMsg = validateContainerOptions();
		if (!NullOrEmpty.nullOrEmpty(errMsg))
			errors.append(errMsg);
		errMsg = validatePlSqlGatewayOptions();
		if (!NullOrEmpty.nullOrEmpty(errMsg))
			errors.append(errMsg);
		
		if (errors.length() >0) {
			showErrorMessages(errors.toString());
			return false;
		}
		return true;
	}
	
	private String validatePlSqlGatewayOptions() {
		String errMsg = null;
		
		String gatewayUser = cmdLineOptions.get("gateway-user");
		String gatewayMode = cmdLineOptions.get("gateway-mode");
		
		// check if the gateway mode is valid
		if (!NullOrEmpty.nullOrEmpty(gatewayMode) && 
			!"direct".equals(gatewayMode) && 
			!"proxied".equals(gatewayMode) &&
			!"disabled".equals(gatewayMode)) {
			// An unknown mode returns at once, so the user and mode pairing below is skipped. For
			// example, gateway-mode=auto gives only ERR_GATEWAY_MODE_INVALID.
			return InstallCommandLineMessages.format("ERR_GATEWAY_MODE_INVALID", gatewayMode) + NEW_LINE;
		}
		
		// Mode and user must come together: direct or proxied without a user is an error, and a
		// user with no mode is an error. The disabled mode needs no user.
		if (NullOrEmpty.nullOrEmpty(gatewayUser)) {
			if ("direct".equals(gatewayMode) || "proxied".equals(gatewayMode)) {
				errMsg = InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", gatewayMode) + NEW_LINE;
			}
		} else {
			if(NullOrEmpty.nullOrEmpty(gatewayMode)) {
				errMsg = InstallCommandLineMessages.format("ERR_GATEWAY_MODE_MISSING", gatewayUser) + NEW_LINE;
			}
		}
		
		return errMsg;
	}

	private String validateDbPoolName() {
		String dbPoolName = cmdLineOptions.get("db-pool");
		String errMsg = null;		
		if (NullOrEmpty.nullOrEmpty(dbPoolName)) {
			errMsg = InstallCommandLineMessages.format("ERR_MISSING_VALUE", "db-pool") + NEW_LINE;
		}
		else {
			// Lower-case letters and digits in groups joined by single hyphens. For example,
			// my-pool1 passes, while My_Pool, -pool and a--b fail.
			String regEx = "^[a-z0-9]+(-[a-z0-9]+)*$";
			boolean valid = dbPoolName.matches(regEx);
			if (!valid) {
				errMsg = InstallCommandLineMessages.getString("ERR_DB_POOL_INVALID")+ NEW_LINE;
			}
		}		
		return errMsg;	
	}
	
	private String validateConnectionOptions() {
		boolean interactive = InstallUtils.isInteractiveMode(cmdLineOptions);
		String errMsg = null;
		// check connection options if in non-interactive mode
		if (!interactive){
			StringBuilder sb = new StringBuilder();
			boolean basic = false;
			boolean tns   = false;
			boolean custom= false;
			// Each option name marks the connection family it belongs to: basic, TNS, or custom
			// URL. For example, db-hostname with db-tns-alias sets two flags, so connTypeTotal
			// becomes 2 and ERR_CONN_DIFFERENT_TYPES is reported.
			for (String name : cmdLineOptions.keySet()) {
				if (BASIC_CONN_OPTIONS.contains(name)) {
					basic = true;
				}
				else if (TNS_CONN_OPTIONS.contains(name)) {
					tns = true;
				} 
				else if ("db-custom-url".equals(name)) {
					custom = true;
				}
			}
			int connTypeTotal = 0;
			if (basic) connTypeTotal++;
			if (tns) connTypeTotal++;
			if (custom) connTypeTotal++;
			// only one connection type is allowed
			if (connTypeTotal >1) {
				sb.append(InstallCommandLineMessages.getString("ERR_CONN_DIFFERENT_TYPES")).append(NEW_LINE);
			}
			// check options for basic connection type
			if ((cmdLineOptions.containsKey("db-servicename")) && (cmdLineOptions.containsKey("db-sid"))){
				// Service name and SID are both basic options, so the type count alone would
				// accept them together. This separate test reports that pair.
				sb.append(InstallCommandLineMessages.getString("ERR_DB_SERVICNAME_SID")).append(NEW_LINE);
			} 
			if (sb.length()> 0)
				errMsg = sb.toString();
		}
		return errMsg;
	}
	
	private String validateContainerOptions() {
		String errMsg = null;
		
		// pdb-open-readwrite-all conflicts with each of the narrower PDB options, and any one of
		// them alongside it yields ERR_PDB_OPTION_CONTRADICTORY.
		if (cmdLineOptions.containsKey("pdb-open-readwrite-all") && 
				(cmdLineOptions.containsKey("pdb-open-readwrite")  ||
				 cmdLineOptions.containsKey("pdb-skip-closed")     ||
				 cmdLineOptions.containsKey("pdb-skip-readonly")     )) 
		{
			errMsg = InstallCommandLineMessages.getString("ERR_PDB_OPTION_CONTRADICTORY") + NEW_LINE;
		}

		return errMsg;
	}
	
	private void showErrorMessages(String errors) throws IOException {
		log.severe(errors); 
	}
	
	private final Log log;

	// Connection options
	private static final Set<String> BASIC_CONN_OPTIONS  = Immutables.sets().<String>builder()
			.add(Iterables.iterable("db-hostname",
									"db-port",
									"db-servicename",
									"db-sid"))
			.build();
	
	private static final Set<String> TNS_CONN_OPTIONS   = Immutables.sets().<String>builder()
			.add(Iterables.iterable("db-tns-alias",
									"db-tns-dir"))
			.build();
	/**
	 * Appended after every message so that concatenated errors stay on separate lines.
	 */
	private static String NEW_LINE = "\n";

	private final Map<String,String> cmdLineOptions;

}
