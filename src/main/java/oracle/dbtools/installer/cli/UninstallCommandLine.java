package oracle.dbtools.installer.cli;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationProvider;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Command(name = "uninstall-cli", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "UNINSTALL_DESCRIPTION"), processArgs = true)
public class UninstallCommandLine implements CommandProvider{
	
	private final Map<String, ConfigurationSetting> settings;
	private final Map<String, InstallationProvider> providers;
    private final ConfigurationContext configurationContext;    
    private final Log log;
    private final SystemState system;
    private static final String INSTALL_CLASS_KEY = "oracle.dbtools.installer.cli.Install";
    private static final String UNINSTALL_COMMAND = "uninstall-cli";
    
    @Inject
    UninstallCommandLine(Log log, SystemState system, ConfigurationContext configurationContext, TypeReflections types, InstanceLocator instances) {
        this.log = log;
        this.system = system;         
        this.configurationContext = configurationContext.ensureLatest();
        this.providers = getProviders(types,instances);
        this.settings = types
                .singletons()
                .qualifiedInstances(ConfigurationSetting.class)
                .stream()
                .collect(Collectors.toMap(q -> q.qualifier().name(), q -> q.<ConfigurationSetting> get(), (setting1, setting2) -> setting1, TreeMap::new));
    }
  	
	@Override
	public int execute(Iterable<String> args) throws Exception {
		
		ShellCommand shell = ShellCommand.from(system);
		if (configurationContext.folder() != null) {
            log.fine("config folder: "+ configurationContext.folder().toAbsolutePath()) ;
		}
		 
        CommandLineInterface uninstallCLI = getUninstallCLI();            
    	CommandLineInterface.Instance cli = uninstallCLI.shell(shell).onInvoke(UNINSTALL_COMMAND).call(this::uninstall);
        CommandLineInterface.ExitStatus status = cli.command(UNINSTALL_COMMAND).execute(log, system, args);
        if (status.error().isPresent()) { // NOSONAR
            // rethrow the reported error
            Throwable t = status.error().get();
            if (t instanceof Exception) {
                throw (Exception)t;
            } else {
                throw (Error)t;
            }
        }
        return status.status();
		
	}
	
    private CommandLineInterface.ExitStatus uninstall(CommandLineInterface.Request request) {
		List<String> args = request.args();
        for ( String arg :  args ) {
            log.fine("** uninstall Argument: " + arg);
        }		 
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
 		try {	
 			
 			// get the options
 			Map<String,String> cmdLineOptions = getSpecifiedOptions(request);
 			
 			// Are there any invalid command line options?
 			if (!validOptions(cmdLineOptions))
 				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
 			
	        // Check if uninstall was called in interactive mode: 
	        // 1. Only the config option was specified.
	        // 2. interactive or i option was specified. 
 			boolean interactive = isInteractive(request, cmdLineOptions);
 		
 			// Interactive uninstall
	 		if (interactive) {
	 			
	 			// interactive uninstall hence get the uninstall settings
	 			interactiveUninstall(request, cmdLineOptions);
            }
	 		
	 		// Silent uninstall
	 		else {
	 			silentUninstall(request, cmdLineOptions);
	 		}
        } catch (Exception e) {
            return request.error(e);
        }
		
		return request.ok();
	}
    
	/**
	 * Uninstall in interactive mode. 
	 * @param uninstallOptions options specified on the command line
	 */
    private CommandLineInterface.ExitStatus interactiveUninstall (CommandLineInterface.Request request, Map<String,String> uninstallOptions) throws Exception {
    	
    	ImmutableMap.Builder<String,String> allSettings  = Immutables.maps().<String,String>builder();
		Map<String,String> defaultValues = uninstallOptions;
		for (String key : providers.keySet()) {
			InstallationProvider installProvider = providers.get(key);
    		Map<String,String> installProviderSettings = installProvider.prompts(InstallType.UNINSTALL, defaultValues, settings);
    		allSettings.add(installProviderSettings);
            
            if (INSTALL_CLASS_KEY.equals(key)) {
            	defaultValues = getDefaultValues(uninstallOptions, installProviderSettings);
            }  
    	} 
    	ImmutableMap<String,String> uninstallSettings = allSettings.build();
 		log.fine("\nDisplay all the interactive settings");
    	for (String key : uninstallSettings.keySet()) {
    		String value = key.endsWith(".password") ? "******" : uninstallSettings.get(key);
    		log.fine("Settings key= "+ key + " value= "+ value);
    	}
    	Installer.builder(request.log(), uninstallSettings).build();
    	return request.ok();
   }
    
   /**
    * Uninstall in silent mode.
    * 
    * @param request
    * @param uninstallOptions command line options
    * @throws Exception
    */
   private CommandLineInterface.ExitStatus silentUninstall (CommandLineInterface.Request request, 
		                                                    Map<String, String>uninstallOptions) 	    
		                                                    		throws Exception {
	 
       // add the users' secrets to the command line options
 	   Map<String,String> userMap = InstallCommandLine.getUsersSecrets(request, uninstallOptions);
 	   ImmutableMap.Builder<String,String> allOptions = Immutables.maps().<String,String>builder();
 	   allOptions.add(uninstallOptions).add(userMap);
 	   
	   CommandConsole console = CommandConsole.using(Secrets.getInstance(),this.system.console());
 	   
 	   // Determine the remaining uninstall settings
 	   InstallNonInteractive installNonInteractive = InstallNonInteractive.builder (console, log)
		    .cmdOptions(allOptions.build())
	 		.installType(InstallType.UNINSTALL)
	 		.build();

       Map<String, String> installSettings = installNonInteractive.uninstallCmdOptions();
       
       // check the silent mode (mode="skip" means we should always skip uninstall)
       if ("skip".equals(installSettings.get("installer"))) {
           return request.ok();
       }
       // Finally do the uninstall
       Installer.builder(request.log(), installSettings).build();
       return request.ok();
    }	
		
	/**
	 * Get the command line options specified by the user. These are 
	 * options which require a value. 
	 * 
	 * @param request
	 * @return map of option and values
	 */
	private Map<String,String> getSpecifiedOptions(CommandLineInterface.Request request) {
		ImmutableMap.Builder<String,String> options = Immutables.maps().<String,String>builder();
		for (String key : InstallOptions.OPTIONS) {
			String value = request.option(key).as(String.class);
			if (value != null) {
				options.add(key, value);
    			log.fine("command line options - Key: " + key + " Value: " + value);
			}
		}		
        // if there is no config option specified 
        // use the configuration context folder.
        if (!options.containsKey("config")) {
            if (configurationContext.folder() != null) {
                options.add("config", configurationContext.folder().toAbsolutePath().toString());
            }
        }		
		
		return options.build();
	}
	
	/**
	 * Build the uninstall command from the uninstall options of all installation providers.
	 * @return CommandLineInterface 
	 */
	private CommandLineInterface getUninstallCLI( ) {
		CommandLineInterface.Definition definition = CommandLine.cli().modify().startCommand(UNINSTALL_COMMAND, InstallCommandLineMessages.from("UNINSTALL_DESCRIPTION"));
		for (String i : providers.keySet()) {
			InstallationProvider installProvider = providers.get(i);
			InstallationOptions uninstallOptions = installProvider.getCommandLineOptions(InstallType.UNINSTALL);
			if (uninstallOptions != null) {
				Map<String, InstallationOptions.Option> optionsMap = uninstallOptions.getOptions();
				if (optionsMap != null) {		
					for (String name : optionsMap.keySet()) {
						InstallationOptions.Option option = optionsMap.get(name);
						CommandLineInterface.Option.Type type = getType(option.getType());
    					definition = definition.option(name, option.getDescription(), type);
                    	log.fine("uninstallCLI - class=" + installProvider.getClass() + " name= " + 
                               name + " description: "+option.getDescription().toString(Locale.getDefault()) +
                                " type: " +type);
					}
				}
			}
		}
		definition = definition.endCommand();
		return definition.build();		
	}
	
	/**
	 * Check if all the options specified on the command line are valid
	 * for every installation provider. 
	 * 
	 * @param options command line options (excluding the uninstall subcommand)
	 * @return true if valid, false otherwise
	 * @throws Exception
	 */
	private boolean validOptions(Map<String, String> options) throws Exception {
		boolean valid = false;
		
		for (String key : providers.keySet()) {
			InstallationProvider installProvider = providers.get(key);
			valid = installProvider.validOptions(options);
    		if (!valid) break;
    	}
		
		return valid;
	}	
		
	/**
	 * Take the config from the settings returned by the user and
	 * use it as the default config path.
	 * 
	 * @param cmdLineOptions - command line options
	 * @param uninstallSettings - uninstall settings specified in response to the prompts
	 * @return Map with true defaults
	 */
	private Map<String,String> getDefaultValues(Map<String,String> cmdLineOptions, Map<String,String> uninstallSettings) {
		Map<String,String> defaultMap = null;
		if (uninstallSettings != null && !uninstallSettings.isEmpty() && uninstallSettings.containsKey("config")) {
			String config = uninstallSettings.get("config");
    		if (config != null) {
    			Map<String,String> overrideMap = Maps.toMap("config", config);
    			defaultMap = Maps.merge(cmdLineOptions,overrideMap);
    		}
    	}
		if (defaultMap == null) {
			return cmdLineOptions;
	    }
	    else {
	    	return Immutables.maps().<String,String>builder().add(defaultMap).build();
	    }
	}	
	
	private CommandLineInterface.Option.Type getType(Class<?> type) {
		if (null == type || String.class == type) {
    		return CommandLineInterface.Option.Type.STRING ;
    	}
    	else if (boolean.class == type || Boolean.class == type) {
    		return CommandLineInterface.Option.Type.BOOLEAN;
    	}
    	else if (int.class == type || Integer.class == type) {
    		return CommandLineInterface.Option.Type.INTEGER;
    	}
    	else {
    		return CommandLineInterface.Option.Type.STRING;
    	}
	}
	
	private Map<String,InstallationProvider> getProviders(TypeReflections types, InstanceLocator instances) {
		ImmutableMap.Builder<String,InstallationProvider> installProviderMap = Immutables.maps().<String,InstallationProvider>builder();
        Set<TypeReflection<? extends InstallationProvider>> installProvTypes = types.selectType(TypeQualifier.provides(InstallationProvider.class));
            
        for( TypeReflection<? extends InstallationProvider> t : installProvTypes ) {
        	InstallationProvider installProvider = t.instantiator().load(instances);
        	installProviderMap.add(installProvider.getClass().getName(), installProvider);
        }
        return installProviderMap.build();
	}	
	
	/**
	 * Check if the mode is interactive. It is if the command line 
	 * contains only the config option or the interactive(i) option.
	 * 
	 * @param cmdLineOptions command line options
	 * @return true if interactive, false otherwise
	 */
	private boolean isInteractive(CommandLineInterface.Request request, Map<String,String> cmdLineOptions) {
		
		boolean interactive = cmdLineOptions.containsKey("interactive") || 
				              cmdLineOptions.containsKey("i");
		if (interactive) {
			return true;
		} 
		// if the config option is the only option 
		// in the command line then assume it is interactive.
		else if (cmdLineOptions.size() == 1) { 
			if (cmdLineOptions.containsKey("config"))
				return true;
		} 
		
		return false;
	}
}
