/*
 * Decides which database containers an uninstall applies to and turns that decision into a
 * parameter map for the uninstaller. uninstallParameters hands the console and the parameters to
 * the inherited adminGetParameters. The getParameters override checks the database release and
 * collects the candidate containers, from the CDB or as a single non-CDB entry, together with
 * their ORDS schema versions. verifyUninstall then sorts out application containers, builds the
 * "containers.info" list and may ask the user to confirm. The result copies the install parameters
 * and adds an "installer" value of "cdb.uninstall", "uninstall" or "skip".
 */
package oracle.dbtools.installer.container;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.jdbc.OracleConnection;

public class UninstallSetup extends CdbPdbInfo {
	private final CommandConsole console;
	private static final Log LOG = Log.get(UninstallSetup.class);
	/**
	 * Matches the first option added in requestToContinue, the "yes" choice.
	 */
	private static final String CHOICE_CONTINUE = "1";

	/**
	 * Instances are created only through Builder.
	 */
	private UninstallSetup(CommandConsole console) {
		this.console = console;
	}

	public Map<String, String> uninstallParameters(Map<String, String> installParams)
			throws Exception {

		return adminGetParameters(console, installParams, null);
	}

	@Override
	protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams)
			throws Exception {

		return retrieveContainersToUninstall(conn, installParams);
	}

	private Map<String, String> retrieveContainersToUninstall(Connection conn,
			Map<String, String> installParams) throws Exception {

		Map<String, String> dbInfo = getDbinfo(conn);
		int dbVersion = getDBVersion(dbInfo);

		// Releases below 11 are rejected before any container is examined.
		if (dbVersion < 11) {
			throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
		}
		boolean isCDB = Boolean.valueOf(dbInfo.get("key.isCDB"));
		boolean isRoot = Boolean.valueOf(dbInfo.get("key.isRoot"));
		String sessionUser = dbInfo.get("key.sessionUser");
		boolean pdbOpenAsNeeded = Boolean.valueOf(installParams.get("pdb.open.asneeded"));
		// For a CDB the containers are selected for the "uninstall" action; otherwise the non-CDB
		// information is used as the only entry.
		Map<String, Map<String, String>> containerInfoMap = isCDB ? getContainersToProcess(conn,
				installParams, "uninstall") : getNonCdbInfo();

		if (!nullOrEmpty(containerInfoMap)) {
			Map<String, Map<String, String>> containers;
			try {
				containers = containersORDSVersion(conn, containerInfoMap, pdbOpenAsNeeded,
						sessionUser);
			} catch (SQLException e) {
				// log and report the failure
				LOG.fine(e.getLocalizedMessage());
				// The SQL failure is logged at fine level and rethrown unchanged.
				throw e;
			}

			return verifyUninstall(conn, installParams, containers,
					isRoot);
		} else {
			LOG.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_UNINSTALL"));
			// With no containers, the install parameters are copied and "installer" is set to
			// "skip", so nothing is uninstalled.
			return Immutables.maps().builder().add(installParams).add("installer", "skip").build();
		}

	}

	private String getContainerUninstallMsg(String msgKey, String name, String schemaVer) {
		return getContainerMsg(msgKey, name, schemaVer);
	}

	// check if it's ords installed root container
	private boolean isOrdsInstalledRootContainer(Connection conn, String pdbName) throws Exception {
		int totalUsers = 0;

		// The session moves to CDB$ROOT so the count sees root-level users; the second statement
		// runs the query in that container.
		try (Statement alterStmt = ((OracleConnection) conn).createStatement();
				Statement userStmt = conn.createStatement()) {
			alterStmt.executeUpdate("alter session set container = CDB$ROOT");
			try (ResultSet rs = userStmt
					.executeQuery("select count(*) from all_users where username in "
							+ "('ORDS_METADATA','ORDS_PUBLIC_USER')")) {
				if (rs.next()) {
					totalUsers = rs.getInt(1);
				} else {
					throw new InstallerException("Error cannot get the total count of ords users.");
				}
			}
		} finally {
			// Runs even when the count fails, so the session always returns to the named PDB; if
			// this revert throws, its exception replaces any earlier one.
			try (Statement revertContainer = ((OracleConnection) conn).createStatement()) {
				// revert to the pdb
				revertContainer.executeUpdate("alter session set container = "
						+ InstallUtils.enquote(pdbName));
			}
		}

		// True when at least one of the two ORDS users exists in the root.
		return totalUsers > 0;
	}

	private boolean requestToContinue() throws Exception {
		Prompt continuePrompt = Prompt
			.builder()
			.headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL"))
			.addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_YES"))
			.addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_NO")).build();
		String choice = continuePrompt.prompt(console);
		// Any answer other than "1", including the "no" option, cancels.
		if (CHOICE_CONTINUE.equals(choice)) {
			return true;
		}
		return false;
	}

	private Map<String, String> verifyUninstall(Connection conn, Map<String, String> installParams,
			Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {

		StringBuilder errMsg = new StringBuilder();
		StringBuilder uninstallMsg = new StringBuilder();
		StringBuilder conInfo = new StringBuilder();
		List<String> appContainers = new ArrayList<String>();
		String dbType = null;
		String name = null;
		String dbProduct = null;
		String dbVersion = null;

		ImmutableMap.Builder<String, String> conMap = Immutables.maps().builder()
				.add(installParams);

		// Each container is sorted here: error texts accumulate, application containers are set
		// aside, and all others are joined with "|" into the container list. dbType and name end
		// up holding the values of the last container visited.
		for (String containerName : containers.keySet()) {
			Map<String, String> values = containers.get(containerName);
			String mode = values.get("container.mode");
			String restricted = values.get("container.restricted");
			String version = values.get("container.schema.version");
			String conErrorMsg = values.get("container.error.msg");
			dbType = values.get("container.db.type");
			name = containerName;

			if (!nullOrEmpty(conErrorMsg)) {
				errMsg.append(conErrorMsg).append("\n");
			}
			if (isApplicationContainer(values)) {
				appContainers.add(containerName);
			} else {
				if (conInfo.length() > 0) {
					conInfo.append("|");
				}
				conInfo.append(formatContainerInfo(containerName, "uninstall", version));
				if (isRoot) {
					uninstallMsg
							.append(getContainerUninstallMsg("CON_UNINSTALL", containerName, version))
							.append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
				}
			}
			// The first non-null product and version seen are kept for the whole result.
			if (dbProduct == null && values.get("container.db.product") != null) {
				dbProduct = values.get("container.db.product");
			}
			if (dbVersion == null && values.get("container.db.version") != null) {
				dbVersion = values.get("container.db.version");
			}
		}

		// Proceeds only when at least one non-application container qualifies.
		if (conInfo.length() > 0) {
			LOG.fine("conInfo :" + conInfo.toString());
			boolean uninstall = true;
			// In the root the summary is printed first, and in interactive mode the user must
			// confirm; outside the root no prompt is shown.
			if (isRoot) {
				LOG.console(SetupMessages.format("CDB_UNINSTALL_COMMON_OBJS", uninstallMsg
						.toString()));

				checkAppContainers(appContainers, "uninstall");

				if (InstallUtils.isInteractiveMode(installParams)) {
					uninstall = requestToContinue();
				}
			} else {
				checkAppContainers(appContainers, "uninstall");
			}

			if (uninstall) {
				conMap.add("containers.info", conInfo.toString());
				// The schema version is set to an empty string for uninstall.
				conMap.add("schema.version", "");
				conMap.add("db.product", dbProduct);
				conMap.add("db.version", dbVersion);
				if (isRoot) {
					conMap.add("installer", "cdb.uninstall");
				} else {
					conMap.add("installer", "uninstall");
					conMap.add("db.name", name);
					// Only a PDB target gets the root check; it uses the type and name of the last
					// container in the loop.
					if (dbType.equals("PDB")) {
						// get root container can check if ords installed in the root

						try {
							// A failed check is only logged, leaving "cdb.install" unset.
							if (isOrdsInstalledRootContainer(conn, name)) {
								conMap.add("cdb.install", "true");
								conMap.add("use.oraclescript.param", "true");
							}
						} catch (Exception e) {
							LOG.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e
									.getLocalizedMessage()));
						}
					}
				}
			} else {
				conMap.add("installer", "skip"); // skip install to cancel
			}

		} else {
			// Only application containers or none qualified, so the application containers are
			// reported and the uninstall is skipped.
			checkAppContainers(appContainers, "uninstall");
			conMap.add("installer", "skip");// skip install to display error
		}

		return conMap.build();
	}

	public static Builder builder(CommandConsole console) throws IOException {
		return new Builder(console);
	}

	public static class Builder {
		private final CommandConsole console;

		Builder(CommandConsole console) {
			this.console = console;
		}

		public UninstallSetup build() {
			return new UninstallSetup(console);
		}
	}

}
