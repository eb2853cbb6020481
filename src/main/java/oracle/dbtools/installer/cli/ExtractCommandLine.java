/*
 * Implements the extract command, which copies the database scripts packaged under db/ in the
 * running jar into a folder on disk. execute builds a command-line definition from ExtractOptions,
 * routes extract to extractCommand and extract scripts to scriptsSubCommand, and rethrows the
 * error of a failed ExitStatus. The scripts subcommand collects the given options and picks either
 * interactive prompting or a silent run. Both modes end in extractScriptsFromJar with the
 * script-folder value they resolved. That method walks the jar's entries, filters them through
 * isValidScript and writes each kept one with store.
 */
package oracle.dbtools.installer.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.Option.Type;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationOptions.Option;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides // adds this Command to the plugin registry
@Command(name = "extract", 
description = @TranslatableText(type = InstallCommandLineMessages.class, id = "EXTRACT_DESCRIPTION"), 
processArgs = true)
public class ExtractCommandLine implements CommandProvider {
	/**
	 * Injected collaborators: log for diagnostics, streams for copying entry bytes, and system for
	 * the console and shell handed to the CLI framework.
	 */
	private final Log log;
	private final IOStreams streams;
	private final SystemState system;
		
	private static final String EXTRACT_COMMAND = "extract";
	private static final String SCRIPTS = "scripts";
	/**
	 * Jar prefix under which the scripts are packaged; store also uses its length to strip the
	 * prefix from entry names.
	 */
	private static final String DB_FOLDER="db/";	
	
	@Inject
	ExtractCommandLine(Log log, IOStreams streams,
			SystemState system) {
		this.log = log;
		this.streams = streams;
		this.system = system;
	}
				
	/**
	 * Runs the CLI with the raw arguments and returns its status code. An Exception raised by a
	 * handler is logged as severe and rethrown unchanged.
	 */
	public int execute(final Iterable<String> args) throws Exception {
		ShellCommand shell = ShellCommand.from(system);
		CommandLineInterface extractCLI = getExtractCLI();
		// The two handlers are chained: extract runs first and, when scripts is among the
		// arguments, request.next() passes control to scriptsSubCommand.
		CommandLineInterface.Instance cli = extractCLI.shell(shell)
                .onInvoke(new String[]{EXTRACT_COMMAND}).call(this::extractCommand)
                .onInvoke(new String[]{EXTRACT_COMMAND,SCRIPTS}).call(this::scriptsSubCommand);
		
		CommandLineInterface.ExitStatus status =
		cli.command(EXTRACT_COMMAND)
	        .execute(log, system, args);

		if (status.error().isPresent()) {
			final Throwable t = status.error().get();
			if (t instanceof Exception) {
				log.severe(t.getLocalizedMessage());
				throw (Exception) t;
			}
			throw (Error) t;
		}
		return status.status();
	}
	
    private CommandLineInterface.ExitStatus extractCommand(Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		if (request.args().contains(SCRIPTS)) {
			return request.next();
		}
		// Without the subcommand, this logs a hint showing the full extract scripts invocation and
		// reports scripts as a missing argument.
		request.log().info(InstallCommandLineMessages.getString("INFO_SPECIFY_SCRIPTS"));
		request.log().info(request.shell(EXTRACT_COMMAND, SCRIPTS));
		return request.missingArgument(SCRIPTS);
    }
    
    private CommandLineInterface.ExitStatus scriptsSubCommand(Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		
		try {	
			Map<String,String> cmdLineOptions = getSpecifiedOptions(request);
			if (!validOptions(cmdLineOptions)) {
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
			}

			// Any exception thrown while reading or checking options, or while choosing a mode, is
			// caught below and returned as request.error.
			boolean interactive = isInteractive(request, cmdLineOptions);	
			if (interactive) {
				return interactiveExtract(request, cmdLineOptions);
			} else {
				return silentExtract(request, cmdLineOptions);
			}
		} catch (Exception e) {
			return request.error(e);
		}
    }
           		   
	private CommandLineInterface.ExitStatus interactiveExtract(Request request, Map<String,String> cmdOptions) {
		try {		
			// The console wraps the system console with the shared Secrets instance, and
			// command-line values become defaults for the prompts.
			CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
			ExtractPrompts prompts = ExtractPrompts.builder(console, log)
				.defaultValues(cmdOptions)
				.build();
			Map<String,String> extractMap = prompts.extractPrompts();

			String scriptFolder = extractMap.get("script-folder");
			
			return extractScriptsFromJar(request, scriptFolder);
		} catch (Exception e) {
			request.log().severe(e.getLocalizedMessage());
			return request.error(e);
		}
	}

	private CommandLineInterface.ExitStatus silentExtract(Request request, Map<String,String> cmdOptions) {
		try {			
			CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
			
			ExtractNonInteractive extractNonInteractive = ExtractNonInteractive.builder(console, log)
					.cmdOptions(cmdOptions)
					.build();						
			Map<String,String> options = extractNonInteractive.extractCmdOptions();

			// The silent run takes the folder from the options processed by ExtractNonInteractive
			// instead of prompting.
			String scriptFolder = options.get("script-folder");

			return extractScriptsFromJar(request, scriptFolder);
		} catch (Exception e) {
			request.log().severe(e.getLocalizedMessage());
			return request.error(e);
		}
	}
		
    /**
     * Extraction only happens when the db/ resource resolves to a jar URI. Otherwise the method
     * only logs a warning and still returns ok.
     */
    private CommandLineInterface.ExitStatus extractScriptsFromJar(Request request, String scriptFolder) {
    	try {				
    		ClassLoader classLoader = getClass().getClassLoader();
    		URI dbUri = classLoader.getResource(DB_FOLDER).toURI();
    		
			request.log().fine("extractScriptsFromJar, dbUri=" + dbUri); //$NON-NLS-1$  

    		if (!NullOrEmpty.nullOrEmpty(dbUri) && dbUri.getScheme().contains("jar")) { //$NON-NLS-1$
    			// The jar path comes from this class's code source, so the scripts read are the
    			// ones bundled with this class.
    			String jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
    			
				request.log().fine("extractScriptsFromJar, jarPath=" + jarPath); //$NON-NLS-1$   

    			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jarPath));) {
    				ZipEntry entry = zip.getNextEntry();            
    				request.log().info(InstallCommandLineMessages.getString("INFO_EXTRACTING_SCRIPTS")); //$NON-NLS-1$
    				while (entry != null) {
    					InputStream entryContent = Closeables.ignoreClose(zip); // do not close zip stream before end of loop
    					String name = entry.getName().replace('\\', '/'); // convert all names to forward slash. Java always uses '/' for jar entries
    					if (isValidScript(name)) {
    						store(name, entryContent, request, scriptFolder);                    
    					}
    					// closeEntry moves the stream on to the next entry whether the current one
    					// was copied or skipped.
    					zip.closeEntry();
    					entry = zip.getNextEntry();
    				}
    				request.log().info(InstallCommandLineMessages.format("COMPLETED_EXTRACT_SCRIPTS", scriptFolder)); //$NON-NLS-1$
    			}
    		} else {
    			request.log().warning(InstallCommandLineMessages.getString("EXTRACT_JAR_LOCATION")); //$NON-NLS-1$   
    		}
    		return request.ok();
    	} catch (Exception e) {
    		request.log().severe(e.getLocalizedMessage());
    		return request.error(e);
    	}
    }
    
	/**
	 * Keeps an entry under db/ that ends in .sql, .pls or .plb, or whose name contains
	 * ords_pdbcs_upgrade_versions, unless it lies under db/configure/, db/export/, db/import/ or
	 * db/upgrade/templates/. For example, db/core/a.sql is kept, while db/import/b.sql and
	 * db/readme.txt are not.
	 */
	private boolean isValidScript(String name) {     
    	
        if (!name.startsWith(DB_FOLDER) || !(name.endsWith(".sql") || name.endsWith(".pls") || name.endsWith(".plb") || name.contains("ords_pdbcs_upgrade_versions")) 
                || name.contains("db/configure/") || name.contains("db/export/") || name.contains("db/import/") 
                || name.contains("db/upgrade/templates/")) {
            return false;
        } 
       return true;
    }

	/**
	 * Writes one jar entry under the target scripts folder, with the path taken relative to db/.
	 */
	@SuppressWarnings("resource")
	private void store(String source, InputStream content, Request request, String destScriptFolder) throws IOException {
		// if first letter of path is "/" then start after "/db"
		int len = source.startsWith("/") ? DB_FOLDER.length() + 1 : DB_FOLDER.length();
		// Worked cases: db/core/a.sql gives len 3 and core/a.sql, and /db/core/a.sql gives len 4
		// and the same result.
		String sourcePath = source.substring(len);
		// scripts is appended unless the target already ends in /scripts, so for both /tmp/out and
		// /tmp/out/scripts the entry core/a.sql lands at /tmp/out/scripts/core/a.sql.
		Path destPath = destScriptFolder.endsWith("/" + SCRIPTS) ? Paths.get(destScriptFolder, sourcePath) : Paths.get(destScriptFolder, SCRIPTS, sourcePath);

		// Parent folders are created for every entry, so nested paths can be written without
		// relying on separate directory entries in the jar.
		Files.mkdirs(destPath.getParent());
		// The default open options create or truncate the file, so running extract again
		// overwrites files it wrote before.
		try (OutputStream out = java.nio.file.Files.newOutputStream(destPath)) {
			streams.copy(content, out);
		}
		request.log().fine(InstallCommandLineMessages.format("INFO_EXTRACT_SCRIPTS_TO", destPath)); //$NON-NLS-1$
	}
	
    /**
     * Builds the nested extract > scripts definition and attaches every ExtractOptions option to
     * scripts, typed from its declared class. The two startCommand calls are closed by the two
     * endCommand calls below.
     */
    private CommandLineInterface getExtractCLI() {
		Definition definition = CommandLine.cli()
			.modify()
            .startCommand(EXTRACT_COMMAND, InstallCommandLineMessages.from("EXTRACT_DESCRIPTION"))
			.startCommand(SCRIPTS, InstallCommandLineMessages.from("SCRIPTS_DESCRIPTION"));
		
		InstallationOptions extractOptions = ExtractOptions.builder().build().getOptions();
		Map<String, Option> optionsMap = extractOptions.getOptions();
		if (optionsMap != null) {
			for (String name : optionsMap.keySet()) {
				Option option = optionsMap.get(name);
				Type type = getType(option.getType());
				definition = definition.option(name, option.getDescription(), type);     
				log.fine("getExtractCLI, name=" + name + " description=" + option.getDescription().toString(Locale.getDefault()) + " type=" + type); //$NON-NLS-1$
			}
		}
	
        definition = definition.endCommand().endCommand();
        return definition.build();
    }
    
    /**
     * Maps an option's Java class to a CLI type. null, String and any class not listed fall back
     * to STRING, so a Long option would be read as a string.
     */
    private Type getType(Class<?> type) {
    	Type typeOption = Type.STRING;
    	if (null == type || String.class == type) {
    		typeOption = Type.STRING;
    	} else if (boolean.class == type || Boolean.class == type) {
    		typeOption = Type.BOOLEAN;
    	} else if (int.class == type || Integer.class == type) {
    		typeOption = Type.INTEGER;
    	}
    	return typeOption;
    }
    
    // every option combination is currently accepted
    private boolean validOptions(Map<String, String> cmdOptions) throws Exception {		
		return true;
    }
    
	/**
	 * Reads every known option as a string and keeps only those that were given, so the map's keys
	 * are exactly what the user specified.
	 */
	private Map<String,String> getSpecifiedOptions(Request request) {
		ImmutableMap.Builder<String,String> cmdLineOptions = Immutables.maps().builder();
	 	Set<String> allOptions = ExtractOptions.OPTIONS;
	 	String value;
	 	for (String key : allOptions) {		
	 		value = request.option(key).as(String.class);
	 		if (value != null) {
	 			cmdLineOptions.add(key, value);
	 			log.fine("getSpecifiedOptions, key=" + key + " value=" + value); //$NON-NLS-1$
	 		}
	 	}
		return cmdLineOptions.build();
	}
	
	/**
	 * The run is interactive when interactive or i is given, or when no options were given at all.
	 * Any other option given alone leads to a silent run.
	 */
	private boolean isInteractive(Request request, Map<String,String> cmdLineOptions) {
		boolean interactive = 
				cmdLineOptions.containsKey("interactive") ||
				cmdLineOptions.containsKey("i");
		
		// default to true if no options are specified
		if (interactive) {
			return true;
		} else if (cmdLineOptions.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

}
