/*
 * Shared base for installer command lines: it resolves a folder from an argument or from console
 * prompts, checks it, and returns the result as an immutable map. getFolder and promptFolder both
 * record under FOLDER_STATUS whether the folder already existed. Both then call the private
 * verifyFolderExists or validateFolder overloads, which print to a CommandConsole when one is
 * given and otherwise write to a Log. The class also maps PDB command-line options to dotted
 * configuration keys. It can check that a TNS folder is a directory and that its tnsnames.ora
 * holds a given alias.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

@SuppressWarnings("javadoc")
public abstract class BaseCLI {
	
	/**
	 * FOLDER_STATUS is the map key, and FOLDER_EXISTS and FOLDER_NEW are its two values, telling
	 * callers whether the folder was found or had to be created.
	 */
	protected static final String FOLDER_EXISTS = "folder.exists";
	protected static final String FOLDER_NEW = "folder.new";
	protected static final String FOLDER_STATUS = "folder.status";
	protected static final String TNS_NAMES_ORA = "tnsnames.ora";
	
	/**
	 * Number of failed answers promptFolder accepts before it stops asking.
	 */
	protected static final int MAX_TRIES_FOLDER = 5;

	/**
	 * Non-interactive form of promptFolder. With createFolder the folder may be absent and
	 * validateFolder creates it, and the map gets both the status and the path under
	 * folderNameKey. Without createFolder the folder must already exist, and only FOLDER_STATUS is
	 * added when it does.
	 */
	protected Map<String, String> getFolder(Log log, String folder, String folderNameKey, boolean createFolder) throws IOException {
		ImmutableMap.Builder<String, String> folderMap = Immutables.maps().builder();
		boolean valid;
		
		if (createFolder) {
			// Existence is checked before validateFolder, which may create the folder, so the
			// status reflects the state before any mkdirs. showMsg is false because a missing
			// folder is not an error here.
			boolean exists = verifyFolderExists(log, folder, false);
			if (exists) {
				folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
			} else {
				folderMap.add(FOLDER_STATUS, FOLDER_NEW);
			}
			valid = validateFolder(log, folder);			
			if (!valid) {
				// Reached when the path is null or empty, or exists but is not a writable
				// directory.
				throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder));
			}
			folderMap.add(folderNameKey, folder);
		} else {
			valid = verifyFolderExists(log, folder, true);
			if (valid) {
				folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
				folderMap.add(folderNameKey, folder);
			}
		}		
	
		return folderMap.build();
	}
		
	protected String getProductNameVersion() {
		return InstallUtils.getProductNameVersion();
	}
	
	@SuppressWarnings("unused")
	protected Map<String, String> pdbOptions(Map<String, String> cmdOptions) {
		ImmutableMap.Builder<String, String> pdbOptionMap = Immutables.maps().builder();
		for(String option : InstallOptions.PDB_OPTIONS) {
			if (cmdOptions.containsKey(option)) {
				switch (option) {
				case "pdb-open-readwrite":
					 final String openPdbs = cmdOptions.get(option);
					 pdbOptionMap.add("pdb.open.readwrite", openPdbs);
					 break;
				case "pdb-open-readwrite-all":
					 pdbOptionMap.add("pdb.open.asneeded", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					 break;
				case "pdb-skip-readonly":
					 pdbOptionMap.add("pdb.skip.readonly", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					 break;
				case "pdb-skip-closed":
					 pdbOptionMap.add("pdb.skip.closed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					 break;
				case "pdb-exclude":
					 final String excludePdbs = cmdOptions.get(option);
					 pdbOptionMap.add("pdb.exclude", excludePdbs);
					 break;
				case "local-proxy-user":
					pdbOptionMap.add("local.proxy.user", "true"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
			}
		}
		return pdbOptionMap.build();
	}
	
	protected Map<String, String> promptFolder(CommandConsole console, Log log, Prompt folderPrompt, String defaultValue, String folderNameKey, boolean createFolder) throws IOException {
		ImmutableMap.Builder<String, String> folderMap = Immutables.maps().builder();
		String folder = null;
		int tries = 0;
		boolean valid = false;
		// Each pass prompts again with the same default, and tries counts only failures, so a
		// valid first answer ends the loop after one pass.
		while (!valid && tries < MAX_TRIES_FOLDER) {
			try {
				folder = folderPrompt.prompt(console, defaultValue);
				if (createFolder) {
					// Same order as getFolder: the status is recorded before validateFolder can
					// create the directory.
					boolean exists = verifyFolderExists(console, folder, false);
					if (exists) {
						folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
					} else {
						folderMap.add(FOLDER_STATUS, FOLDER_NEW);
					}
					valid = validateFolder(console, folder);
				} else {
					valid = verifyFolderExists(console, folder, true);
					if (valid) {
						folderMap.add(FOLDER_STATUS, FOLDER_EXISTS);
					}
				}
				if (!valid) {
					tries++;
					console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
				}
			} catch (Exception e) {
				console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder));
				log.warning(e.getLocalizedMessage());
				// A thrown exception counts as a try just like an invalid answer, and on this path
				// reaching MAX_TRIES_FOLDER ends in an IOException.
				if (++tries >= MAX_TRIES_FOLDER) {
					throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
				}
			}
		}
		if (!valid) {
			throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_FOLDER"));
		}
		folderMap.add(folderNameKey, folder);
		
		return folderMap.build();
	}
	
	/**
	 * Parses tnsnames.ora in the given folder. The check passes only if the first entry whose name
	 * matches aliasName, ignoring case, has a non-empty JDBC URL; read failures are wrapped in
	 * InstallerException.
	 */
	protected void verifyAliasName(String folder, String aliasName) throws InstallerException {
		try {
			Path tnsNamesOra = Paths.get(folder).resolve(TNS_NAMES_ORA);
			List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());			
			String url = null;
			for (TCPTNSEntry tnsName : tnsNames) {
				if (aliasName.equalsIgnoreCase(tnsName.getName())) {
					url = tnsName.getJDBCUrl();
					break;
				}
			}
			if (NullOrEmpty.nullOrEmpty(url)) {
				throw new InstallerException(
						InstallCommandLineMessages.format("ERR_TNS_ALIAS_MISSING", tnsNamesOra.toFile().getAbsolutePath()));
			}
		} catch (IOException e) {	
			throw new InstallerException(e);
		}
	}

	protected void verifyTnsFolder(String tnsFldr) throws InstallerException {
		Path tnsDir = Paths.get(tnsFldr);
		if (NullOrEmpty.nullOrEmpty(tnsDir) || !tnsDir.toFile().isDirectory()) {
			throw new InstallerException(InstallCommandLineMessages.format("ERR_TNS_FOLDER_INVALID", tnsFldr));
		}
	}	
	
	private boolean verifyFolderExists(Log log, String fldr, boolean showMsg) throws IOException {
		return verifyFolderExists(null, log, fldr, showMsg);
	}	
		
	private boolean verifyFolderExists(CommandConsole console, String fldr, boolean showMsg) throws IOException {
		return verifyFolderExists(console, null, fldr, showMsg);
	}

	/**
	 * Returns true only for an existing directory. A null or empty name returns false with no
	 * message, and a missing path or a plain file prints ERR_FOLDER_NOT_EXIST only when showMsg is
	 * set.
	 */
	private boolean verifyFolderExists(CommandConsole console, Log log, String fldr, boolean showMsg) throws IOException {
		if (NullOrEmpty.nullOrEmpty(fldr)) {
			return false;
		}
				
		Path folder = Paths.get(fldr);
		boolean isDirectory = Files.isDirectory(folder);

		if (oracle.dbtools.common.util.Files.exists(folder) && isDirectory) {
			return true;
		} else if (showMsg) {
			if (console != null) {
				console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
			} else {
				log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_EXIST", folder.toAbsolutePath()));
			}
		}
		return false;
	}
	
	private boolean validateFolder(Log log, String fldr) throws IOException {
		return validateFolder(null, log, fldr);
	}	
	
	private boolean validateFolder(CommandConsole console, String fldr) throws IOException {
		return validateFolder(console, null, fldr);
	}

	/**
	 * Decides in this order: a null or empty name fails silently, and an existing writable
	 * directory passes. An existing file or a read-only directory fails with a message saying
	 * which. A missing path is created with its parents, announced, and passes.
	 */
	private boolean validateFolder(CommandConsole console, Log log, String fldr) throws IOException {
		if (NullOrEmpty.nullOrEmpty(fldr)) {
			return false;
		}
		Path folder = Paths.get(fldr);
		boolean isDirectory = Files.isDirectory(folder);
		// Writability is read before the existence check, and its result only matters when the
		// path exists.
		boolean canWrite = java.nio.file.Files.isWritable(folder);

		if (oracle.dbtools.common.util.Files.exists(folder)) {
			if (isDirectory && canWrite) {
				return true;
			} else {
				if (!isDirectory) {
					if (console != null) {
						console.println(InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
					} else {
						log.info(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
					}
				} else if (!canWrite) {
					if (console != null) {
						console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
					} else {
						log.info(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
					}
				}
				return false;
			}
		}
		oracle.dbtools.common.util.Files.mkdirs(folder);
		if (console != null) {
			console.println(InstallCommandLineMessages.from("INFO_FOLDER_CREATED", folder.toAbsolutePath()));
		} else {
			log.info(InstallCommandLineMessages.format("INFO_FOLDER_CREATED", folder.toAbsolutePath()));
		}
		return true;
	}
	
}
