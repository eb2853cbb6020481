/*
 * Parses the install-cli command and its repair subcommand, then runs an installation or a repair
 * through pluggable installation providers. At construction, providers found by type reflection
 * are instantiated and keyed by class name, and configuration settings are collected by qualifier
 * name; every handler then reads these two maps and never changes them. execute builds a
 * command-line definition from the options each provider declares and routes the call to
 * installUpgrade or repair. Each handler gathers the supplied options and has every provider
 * validate them. It then either prompts through the providers or works non-interactively from the
 * supplied options plus prompted passwords. The merged settings update the local configuration
 * unless db-only is set, are handed to Installer, and an interactive install may then start
 * standalone serving.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.CommandLineInterface.Option.Type;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.migrate.InstallMigrate;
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
import oracle.dbtools.standalone.StandaloneStart;

/**
 * Command line interface for the installation. Defines the command line options
 * available and processes them.
 */
@Provides
@Command(name = "install-cli", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "INSTALL_DESCRIPTION"), processArgs = true)
public class InstallCommandLine implements CommandProvider {
    /**
     * Every ConfigurationSetting singleton, keyed by its qualifier name in a TreeMap so the keys
     * iterate in sorted order; it is passed to the main provider's prompts, to legacy migration
     * and to LocalConfigSetup.
     */
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Providers keyed by implementation class name; every handler iterates this map to collect
     * options, validate them and gather settings, and INSTALL_CLASS_KEY picks out the one whose
     * answers can end the install loops.
     */
    private final Map<String, InstallationProvider> installProviders;
    /**
     * Captured once from the configuration context and may be null; when present it supplies the
     * config option if the user gave none.
     */
    private final Path defaultConfigFolder;
    /**
     * Passed through unchanged to the standalone server when an interactive install starts it.
     */
    private final Level level;
    private final Log log;
    private final LogSink sink;
    private final SystemState system;

    private static final String DEFAULT_POOL = "default";
    /**
     * Class name of the main install provider; it is compared against installProviders keys, which
     * are class names.
     */
    private static final String INSTALL_CLASS_KEY = "oracle.dbtools.installer.cli.Install";
    private static final String INSTALL_COMMAND = "install-cli";
    private static final String REPAIR_COMMAND = "repair";
    /**
     * Stored name used by the password prompt in getUsersSecrets.
     */
    private static final String SECURE_NAME = "secureNonInteractive";

    /**
     * @param log Log
     * @param sink LogSink
     * @param level Log level
     * @param system system instance
     * @param configurationContext ConfigurationContext
     * @param types type reflections
     * @param instances InstanceLocator
     */
    @Inject
    InstallCommandLine(final Log log, final LogSink sink, final Level level, final SystemState system,
                       final ConfigurationContext configurationContext, final TypeReflections types,
                       final InstanceLocator instances) {
        this.log = log;
        this.sink = sink;
        this.level = level;
        this.system = system;
        // Read once here, so every later request uses this folder as the default config location.
        this.defaultConfigFolder = configurationContext.folder();

        // Must run after log is assigned, because getInstallProviders logs each provider it loads.
        this.installProviders = getInstallProviders(types, instances);

        // When two settings share a qualifier name, the merge function keeps the first one
        // encountered, so duplicates never raise an exception.
        this.settings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
                .stream()
                .collect(Collectors.toMap(q -> q.qualifier().name(), q -> q.get(), (setting1, setting2) -> setting1,
                        TreeMap::new));
    }

    /**
     * Command line execution.
     * 
     * @param args command line options
     */
    @Override
    public int execute(final Iterable<String> args) throws Exception {
        ShellCommand shell = ShellCommand.from(this.system);
        boolean repair = false;
        // Only the presence of the literal token "repair" anywhere in the arguments matters; for
        // example, ["repair", "--interactive"] selects the repair definition.
        for (String arg : args) {
            log.fine("execute - Argument: " + arg);
            if (REPAIR_COMMAND.equals(arg)) {
                repair = true;
            }
        }
        if (defaultConfigFolder != null) {
            log.fine("Using configuration folder -> " + defaultConfigFolder.toAbsolutePath());
        }
        
        // Two definitions are needed: the install definition declares repair as a subcommand with
        // no options, so without this pre-scan the repair options, which come from INSTALL_REPAIR,
        // would not be recognised.
        CommandLineInterface installCLI = (repair) ? getInstallRepairCLI() : getInstallCLI();
        // Bare install-cli is routed to installUpgrade and install-cli repair to repair;
        // installUpgrade also hands off to the next handler when it sees repair among its
        // arguments.
        CommandLineInterface.Instance cli = installCLI.shell(shell)
                .onInvoke(INSTALL_COMMAND).call(this::installUpgrade)
                .onInvoke(INSTALL_COMMAND, REPAIR_COMMAND).call(this::repair);
        
        // Runs the definition against the raw arguments; handlers report failures through
        // request.error, which arrive here as the error part of the status.
        ExitStatus status = cli.command(INSTALL_COMMAND).execute(log, system, args);
        // A captured failure is rethrown instead of being turned into an exit code, so callers of
        // execute see install errors as exceptions.
        if (status.error().isPresent()) {
            Throwable t = status.error().get();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
        // Reached only when no error was captured; the handler's status code is returned as is.
        return status.status();
    }

    /**
     * Default install command handler.
     * 
     * @param request ords command line request
     * @return exit status
     */
    private ExitStatus installUpgrade(final Request request) {
        log.fine("installUpgrade command line: " + request.toString());
        // Help is answered before any option is read or validated, so a help request never prompts
        // or installs.
        if (request.isHelpOptionPresent()) {
            // show help or usage on this sub-command
            return request.usage();
        }

        // request.next passes control to the handler registered for install-cli repair.
        if (request.args().contains(REPAIR_COMMAND)) {
            // Move to next command
            return request.next();
        }
        
        try {
            Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
            // Every provider must accept the full option map; a single rejection aborts with
            // ERR_INVALID_OPTION before any prompting.
            if (!validOptions(cmdLineOptions)) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }

            boolean interactive = isInteractive(request, cmdLineOptions);
            if (interactive) {
                interactiveInstall(request, cmdLineOptions);
            }
            else {
                silentInstall(request, cmdLineOptions);
            }

            // The ExitStatus returned by the install methods is not used; any exception they throw
            // becomes request.error(e) below and is rethrown by execute.
            return request.ok();
        }
        catch (Exception e) {
            return request.error(e);
        }
    }

    /**
     * Interactive install processing.
     * 
     * @param request ords command line request
     * @param installOptions options specified on the command line
     * @return exit status
     * @throws Exception exception
     */
    private ExitStatus interactiveInstall(final Request request, final Map<String, String> installOptions)
            throws Exception {
        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();

        // Starts as the raw command-line options and is replaced once the main provider has
        // answered, so providers visited after it receive its answers merged in as defaults.
        Map<String, String> defaultValues = installOptions;
        for (String key : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(key);

            // Only the main install provider also receives the settings map; all others are
            // prompted with the defaults alone.
            Map<String, String> installProviderSettings = (INSTALL_CLASS_KEY.equals(key))
                                                                ? installProvider.prompts(InstallType.INSTALL,
                                                                                          defaultValues, settings)
                                                                : installProvider.prompts(InstallType.INSTALL,
                                                                                          defaultValues);
            // Answers are kept even from the provider whose answers end the loop, so a "skip" is
            // still visible in allSettings below.
            allSettings.add(installProviderSettings);
            // Providers other than the main one can neither stop the loop nor change the defaults.
            if (!INSTALL_CLASS_KEY.equals(key)){
                continue;
            }

            // Always check for install skipped before continuing.
            if ("skip".equals(installProviderSettings.get("installer")) ||
                    // If db-only, not created by the install (prompts).  Would be in defaults passed/command line
                    "true".equals(installProviderSettings.get("db-only"))) {
                break;
             }
            
            // Merges the original command-line options with the main provider's answers rather
            // than the previous defaults, so answers from earlier non-main providers are not
            // carried forward as defaults.
            defaultValues = getInstallDefaultValues(installOptions, installProviderSettings);
        }

        // A skipped installer ends with success before any configuration is written or Installer
        // is built.
        if ("skip".equals(allSettings.get("installer"))) {
            return request.ok();
        } 

        ImmutableMap<String, String> installSettings = allSettings.build();
        
        log.fine("\n Interactive install settings");
        for (String key : installSettings.keySet()) {
            // Any value whose key ends in ".password" is masked before logging; every other value
            // is logged in full at fine level.
            String value = key.endsWith(".password") ? "******" : installSettings.get(key);
            log.fine("Settings key=" + key + " value=" + value);
        }

        // The configuration is updated when db-only is absent or exactly "false"; for example,
        // "true" or "TRUE" both skip the update.
        boolean isUpdateConfig = (installSettings.get("db-only") == null) || "false".equals( installSettings.get("db-only"));
        if (isUpdateConfig) {
            // The configuration is written before Installer is built, so it is already in place
            // when the install runs.
            updateConfiguration(request, installSettings);
        }

        // Installer is built from the same settings, whether or not the configuration was updated.
        Installer.builder(request.log(), installSettings).build();

        // Determine if ORDS should be started if in standalone mode
        boolean isStandaloneMode = installSettings.containsKey("standalone.mode") &&
                                       Boolean.TRUE.toString()
                                                   .equals(installSettings.get("standalone.mode"));
        if(isStandaloneMode) {
            startStandalone(installSettings);
        }

        return request.ok();
    }

    /**
     * Silent install processing.
     * 
     * @param request ords command line request
     * @param installOptions options specified on the command line
     * @return exit status
     * @throws Exception exception
     */
    private ExitStatus silentInstall(final Request request, final Map<String, String> installOptions) throws Exception {
        // Passwords for users named on the command line are prompted here, before migration or any
        // provider runs.
        Map<String, String> userMap = getUsersSecrets(request, installOptions);

        ImmutableMap.Builder<String, String> allOptions = Immutables.maps()
                                                                    .builder()
                                                                    .add(userMap);
        // Normally present, because getSpecifiedOptions fills in config from the default folder;
        // it is null only when no folder was known either.
        Path configPath = (installOptions.containsKey("config")) ?
                                Paths.get(installOptions.get("config")) :
                                null;
        // A legacy configuration is migrated first and the resulting options, which may carry a
        // new config path, take the place of the raw options.
        if (configPath != null && InstallMigrate.isLegacyConfiguration(configPath)) {
            // Need to migrate legacy configuration with info from command line to avoid interactive prompts.
            Map<String, String> migrateOptions = migrateLegacyConfigurations(installOptions);
            allOptions.add(migrateOptions);
        }
        else {
            // Non-legacy configuration, just use given options
            allOptions.add(installOptions);
        }

        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
        Map<String, String> defaultValues = allOptions.build();
        // Works like the interactive loop but calls nonInteractive, and the main provider gets no
        // settings map.
        for (String key : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(key);

            Map<String, String> installProviderSettings = installProvider.nonInteractive(InstallType.INSTALL,
                                                                                         defaultValues);
            
            allSettings.add(installProviderSettings);
            if (!INSTALL_CLASS_KEY.equals(key)) {
                continue;
            }
            
            // Always check for install skipped before continuing.
            if ("skip".equals(installProviderSettings.get("installer")) ||
                    // If db-only, not created by the install (prompts).  Would be in defaults passed/command line
                    "true".equals(installProviderSettings.get("db-only"))) {
                break;
            }
    
            // Merges the original installOptions, not allOptions, with the main provider's output;
            // user secrets and a migrated config path reach later providers only if the main
            // provider returned them.
            defaultValues = getInstallDefaultValues(installOptions, installProviderSettings);
        }
        
        // A skipped installer returns success before the configuration is updated or Installer is
        // built.
        if ("skip".equals(allSettings.get("installer"))) {
            return request.ok();
        }

        ImmutableMap<String, String> installSettings = allSettings.build();

        log.fine("\n Silent install settings");
        for (String key : installSettings.keySet()) {
            String value = key.endsWith(".password") ? "******" : installSettings.get(key);
            log.fine("Settings key=" + key + " value=" + value);
        }

        // Same rule as the interactive path: only an absent db-only or exactly "false" updates the
        // configuration.
        boolean isUpdateConfig = (installSettings.get("db-only") == null) || "false".equals( installSettings.get("db-only"));
        if (isUpdateConfig) {
            updateConfiguration(request, installSettings);
        }

        // The silent path never starts the server itself.
        Installer.builder(request.log(), installSettings).build();

        // Logs the command a user would run to serve, built by request.shell from --config with
        // the resolved folder and serve, between two message lines.
        log.info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_1"));
        String configLoc = installSettings.get("config");
        log.info(request.shell("--config", configLoc, "serve"));
        log.info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_3"));

        return request.ok();
    }

    /**
     * Using the install options for command line specific information call the
     * migration logic to migrate the legacy configuration. This information
     * needs to be in the config folder that is passed on the command line.
     * 
     * @param installOptions options with any command line info
     * @return modified install options with the updated configuration location
     * @throws Exception exception
     */
    private Map<String, String> migrateLegacyConfigurations(final Map<String, String> installOptions) throws Exception {
        // Collects a copy of the options only when the migrated config folder differs from the one
        // given.
        ImmutableMap.Builder<String, String> options = Immutables.maps().builder();
        // Callers reach this only when config is present, so Paths.get receives a value.
        Path configPath = Paths.get(installOptions.get("config"));
        // db-pool defaults to "default" when it was not given, so migration always has a pool
        // name.
        String dbPool = (installOptions.get("db-pool") != null) ? installOptions.get("db-pool")
                        : DEFAULT_POOL;

        InstallMigrate mig = InstallMigrate.builder(log)
                .config(configPath)
                .dbPoolOption(dbPool)
                .using(settings)
                .build();
        // The returned map's config entry holds the folder the migrated configuration now lives
        // in.
        Map<String, String> migInfo = mig.migrateLegacyConfigurations();

        // Updated configuration folder may have changed. Use given updated
        // configuration to mask changes in the installOptions.
        String modifiedConfig = migInfo.get("config");
        // Compares the string forms of the paths; for example, config=/old with a migrated config
        // of /new yields a copy with config=/new and every other key unchanged, while equal paths
        // return the input map itself.
        if (!configPath.toString().equals(modifiedConfig)) {
            for (String name : installOptions.keySet()) {
                if (name.equals("config")) {
                    options.add("config", modifiedConfig);
                }
                else {
                    options.add(name, installOptions.get(name));
                }
            }
            return options.build();
        }
        else {
            return installOptions;
        }
    }

    /**
     * Repair command handler.
     * 
     * @param request ords command line request
     * @return exit status
     */
    private ExitStatus repair(final Request request) {
        // Help is answered before any option handling, as in installUpgrade.
        if (request.isHelpOptionPresent()) {
            // show help or usage on this sub-command
            return request.usage();
        }

        try {
            Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
            // Validation is the same as for install, applied to options read from the repair
            // definition.
            if (!validOptions(cmdLineOptions)) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }

            boolean interactive = isInteractive(request, cmdLineOptions);
            if (interactive) {
                interactiveRepair(request, cmdLineOptions);
            }
            else {
                silentRepair(request, cmdLineOptions);
            }

            // The result of the repair methods is not used; exceptions become request.error(e) and
            // are rethrown by execute.
            return request.ok();
        }
        catch (Exception e) {
            return request.error(e);
        }
    }

    /**
     * Interactive repair processing.
     * 
     * @param request ords command line request
     * @param installOptions options specified on the command line
     * @return exit status
     * @throws Exception exception
     */
    private ExitStatus interactiveRepair(final Request request, final Map<String, String> installOptions)
            throws Exception {
        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();

        // Unlike install, every provider is prompted with INSTALL_REPAIR, the original options and
        // the settings map; there is no skip check, no early stop and no chaining of defaults.
        for (String key : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(key);

            Map<String, String> installProviderSettings = installProvider.prompts(InstallType.INSTALL_REPAIR,
                                                                                  installOptions, settings);
            allSettings.add(installProviderSettings);
        }

        ImmutableMap<String, String> installSettings = allSettings.build();

        log.fine("\n Interactive repair settings");
        for (String key : installSettings.keySet()) {
            String value = key.endsWith(".password") ? "******" : installSettings.get(key);
            log.fine("Settings key= " + key + " value= " + value);
        }

        // Repair never updates the configuration and never starts the server.
        Installer.builder(request.log(), installSettings).build();

        return request.ok();
    }

    /**
     * Silent repair processing.
     * 
     * @param request ords command line request
     * @param installOptions options specified on the command line
     * @return exit status
     * @throws Exception exception
     */
    private ExitStatus silentRepair(final Request request, final Map<String, String> installOptions) throws Exception {
        // Passwords are prompted for named users before the non-interactive settings are built.
        Map<String, String> userMap = getUsersSecrets(request, installOptions);
        ImmutableMap.Builder<String, String> allOptions = Immutables.maps()
                                                                    .builder()
                                                                    .add(installOptions)
                                                                    .add(userMap);

        // This console reads from the system console, while getUsersSecrets builds its console
        // from the request's input and output streams.
        CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
        // Only InstallNonInteractive is used here; the providers are not consulted on the silent
        // repair path.
        InstallNonInteractive installNonInteractive = InstallNonInteractive.builder(console, log)
                                                                           .cmdOptions(allOptions.build())
                                                                           .installType(InstallType.INSTALL_REPAIR)
                                                                           .build();

        Map<String, String> installSettings = installNonInteractive.repairCmdOptions();
        // A skipped installer ends with success without running Installer.
        if ("skip".equals(installSettings.get("installer"))) {
            return request.ok();
        }

        Installer.builder(request.log(), installSettings).build();

        return request.ok();
    }

    /**
     * Update the configuration file with the specified settings. This method
     * will instantiate a local configuration class and use this to update the
     * settings, creating a new configuration file if needed.
     * 
     * @param request ords command line request
     * @param installSettings all settings needed to update the configuration
     * @return exit status
     */
    private ExitStatus updateConfiguration(final Request request, final Map<String, String> installSettings) {
        try {
            // LocalConfigSetup receives the full settings map along with the configuration
            // settings, and its updateConfiguration call does the writing, creating the file if
            // needed.
            LocalConfigSetup localConfig = new LocalConfigSetup(log, settings, installSettings);
            localConfig.updateConfiguration();
            String configLoc = installSettings.get("config");
            // Remove .migrate file if exists
            if (!NullOrEmpty.nullOrEmpty(configLoc)) {
                InstallMigrate.cleanupMigrateConfigureFile(Paths.get(configLoc), installSettings.get("db-pool"));
            }
            return request.ok();
        }
        catch (Exception e) {
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /**
     * Start ORDS in standalone mode via {@link StandaloneStart}, using the
     * configuration folder from the install settings.
     * 
     * @param installSettings all settings from the installation
     * @throws Exception exception
     */
    private void startStandalone(final Map<String, String> installSettings)
            throws Exception {
        // config must be present, since Paths.get throws NullPointerException for a null string.
        String configFldr = installSettings.get("config");
        Path configPath = Paths.get(configFldr);
        // requireConfiguration(true) means the context expects configuration already present in
        // that folder, which the install path has just written.
        ConfigurationContext configCtx = ConfigurationContext.builder()
                                                             .requireConfiguration(true)
                                                             .using(configPath)
                                                             .build();
        StandaloneStart serve = StandaloneStart.builder(log).build();
        // The only option passed to setup is config, so serve uses the global settings from the
        // context for everything else.
        Properties options = new SortedProperties();
        options.put("config", configFldr);
        Properties props = serve.setup(configCtx.globalSettings(), options);
        // The log sink and level come from the constructor, so the server logs with the same sink
        // and level as this command.
        serve.start(sink, this.level, system, configCtx.ensureLatest(), props);
    }

    /**
     * Process all the command line options and build a map that will be used by
     * the installation logic to find the provided values.
     * 
     * @param request ords command line request.
     * @return options specified on the command line.
     */
    private Map<String, String> getSpecifiedOptions(final Request request) {
        ImmutableMap.Builder<String, String> installOptions = Immutables.maps().builder();
        Set<String> allOptions;
        ImmutableSet.Builder<String> cmdOptions = Immutables.sets().builder();

        // Add options configured by each install provider
        for (String key : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(key);
            cmdOptions.add(installProvider.getOptions());
        }
        allOptions = cmdOptions.build();

        for (String key : allOptions) {
            // Every option is read as a String whatever type it was declared with; an option not
            // given returns null and is left out.
            String value = request.option(key).as(String.class);
            if (value != null) {
                installOptions.add(key, value);
                log.fine("getSpecifiedOptions,  key=" + key + " value= " + value);
            }
        }

        // Default the config option to the configuration folder in use
        if (!installOptions.containsKey("config") && defaultConfigFolder != null) {
            installOptions.add("config", defaultConfigFolder.toAbsolutePath()
                                                            .toString());
            log.fine("Adding command line options - Key: config Value: "
                     + defaultConfigFolder.toAbsolutePath()
                                          .toString());
        }
        
        return installOptions.build();
    }

    /**
     * Determine if the command line request contains options that would
     * reference to an interactive installation. Note that if only the 'config'
     * option is specified on the command line, this will be considered an
     * interactive install.
     * 
     * @param request ords command line request.
     * @param cmdLineOptions the options specified on the command line.
     * @return is true if installation is interactive based on the command line
     *         options specified, false otherwise.
     */
    private boolean isInteractive(final Request request, final Map<String, String> cmdLineOptions) {
        // Presence alone decides, whatever the value; for example, a map holding i=false still
        // counts as interactive.
        boolean interactive = cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i");
        if (interactive) {
            return true;
        }
        else if (cmdLineOptions.size() == 1 && cmdLineOptions.containsKey("config")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Define all the command line options needed for the install command.
     * 
     * @return {@link CommandLineInterface}
     */
    private CommandLineInterface getInstallCLI() {
        // The install definition is begun here and stays open while provider options are added to
        // it.
        Definition definition = CommandLine.cli()
                                           .modify()
                                           .startCommand(INSTALL_COMMAND, InstallCommandLineMessages.from("INSTALL_DESCRIPTION"));

        for (String i : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(i);
            // A provider returning null options, or options with a null map, adds nothing to the
            // command.
            InstallationOptions installOptions = installProvider.getCommandLineOptions(InstallType.INSTALL);
            if (installOptions != null) {
                Map<String, InstallationOptions.Option> optionsMap = installOptions.getOptions();
                if (optionsMap != null) {
                    for (String name : optionsMap.keySet()) {
                        InstallationOptions.Option option = optionsMap.get(name);
                        // The Java type declared for each option is mapped to a parser type; see
                        // getType.
                        Type type = getType(option.getType());
                        // Options are added to the open install-cli command, so they apply to
                        // install and not to repair.
                        definition = definition.option(name, option.getDescription(), type);
                        log.fine("installCLI - class=" + installProvider.getClass() + " name= " + name + " description: " +
                                                option.getDescription()
                                                      .toString(Locale.getDefault())
                                                + " type: " + type);
                    }
                }
            }
        }

        // repair is declared with no options of its own so the parser accepts it; the first
        // endCommand closes repair and the second closes install-cli.
        definition = definition.startCommand(REPAIR_COMMAND, InstallCommandLineMessages.from("REPAIR_DESCRIPTION"))
                               .endCommand()
                               .endCommand();
        return definition.build();
    }

    /**
     * Define all the command line options needed for the repair command.
     * 
     * @return {@link CommandLineInterface}
     */
    private CommandLineInterface getInstallRepairCLI() {
        // repair is nested inside install-cli, so the options added below belong to the repair
        // subcommand.
        Definition definition = CommandLine.cli()
                                           .modify()
                                           .startCommand(INSTALL_COMMAND, InstallCommandLineMessages.from("INSTALL_DESCRIPTION"))
                                           .startCommand(REPAIR_COMMAND, InstallCommandLineMessages.from("REPAIR_DESCRIPTION"));

        for (String i : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(i);
            // Uses INSTALL_REPAIR, so providers can offer a different option set for repair than
            // for install.
            InstallationOptions installOptions = installProvider.getCommandLineOptions(InstallType.INSTALL_REPAIR);
            if (installOptions != null) {
                Map<String, InstallationOptions.Option> optionsMap = installOptions.getOptions();
                if (optionsMap != null) {
                    for (String name : optionsMap.keySet()) {
                        InstallationOptions.Option option = optionsMap.get(name);
                        Type type = getType(option.getType());
                        definition = definition.option(name, option.getDescription(), type);
                        log.fine("repairCLI - class=" + installProvider.getClass() + " name= " + name + " description: " +
                                                option.getDescription()
                                                      .toString(Locale.getDefault())
                                                + " type: " + type);
                    }
                }
            }
        }

        // Closes repair and then install-cli, in that order, matching how they were opened.
        definition = definition.endCommand().endCommand();
        return definition.build();
    }

    /**
     * Validate all the install options are valid sub options for each providers
     * install options. If the providers cannot handle their install command or
     * the command is not supported by any provider, then the user provided
     * command line installation options is considered invalid.
     * 
     * @param installOptions command line options from user.
     * @return true if provided options are valid, false otherwise.
     * @throws Exception exception
     */
    private boolean validOptions(final Map<String, String> installOptions) throws Exception {
        // Starts false, so with no providers at all the options are reported invalid; otherwise
        // the result is that of the last provider checked.
        boolean valid = false;

        for (String key : installProviders.keySet()) {
            InstallationProvider installProvider = installProviders.get(key);
            valid = installProvider.validOptions(installOptions);
            // The first provider to reject stops the loop, so later providers are not asked.
            if (!valid) {
                break;
            }
        }

        return valid;
    }

    /**
     * Build a new default option map used as the default values for next
     * install steps. This is built by merging the original command line install
     * options along with previous install step values.
     * 
     * @param cmdLineOptions original command line options or default values.
     * @param installSettings install settings.
     * @return new map containing all current default values.
     */
    private Map<String, String> getInstallDefaultValues(final Map<String, String> cmdLineOptions,
                                                        final Map<String, String> installSettings) {
        // Combines the two maps through Maps.merge; the result is then copied into an immutable
        // map, so later steps cannot change it.
        Map<String, String> mergeMap = Maps.merge(cmdLineOptions, installSettings);

        // Set immutable and return
        return Immutables.maps().builder().add(mergeMap).build();
    }

    /**
     * Determine the right command line option type based on the install option
     * type. Default to string option type.
     * 
     * @param type install option type.
     * @return install command line option type.
     */
    private Option.Type getType(final Class<?> type) {

        // A missing type or an unmapped one such as long.class becomes STRING; for example,
        // Integer.class gives INTEGER and boolean.class gives BOOLEAN.
        if (type == null || String.class == type) {
            return Option.Type.STRING;
        }
        else if (boolean.class == type || Boolean.class == type) {
            return Option.Type.BOOLEAN;
        }
        else if (int.class == type || Integer.class == type) {
            return Option.Type.INTEGER;
        }

        return Option.Type.STRING;
    }

    /**
     * Using the type reflection interfaces gather up all the installation
     * providers and store them in a map for later use.
     *
     * @param types type reflections
     * @param instances instance locator.
     * @return map of installation providers.
     */
    private Map<String, InstallationProvider> getInstallProviders(final TypeReflections types,
                                                                  final InstanceLocator instances) {
        ImmutableMap.Builder<String, InstallationProvider> installProviderMap = Immutables.maps().builder();

        // Selects every type marked as providing InstallationProvider; each one is instantiated
        // through the instance locator.
        Set<TypeReflection<? extends InstallationProvider>> installProvTypes = types.selectType(TypeQualifier.provides(InstallationProvider.class));
        for (TypeReflection<? extends InstallationProvider> t : installProvTypes) {
            InstallationProvider installProvider = t.instantiator()
                                                    .load(instances);
            log.fine("Name=" + installProvider.getClass()
                                              .getName() + " simple=" + installProvider.getClass()
                                                                                       .getSimpleName());
            // Keyed by fully qualified class name, which is what INSTALL_CLASS_KEY is compared
            // against.
            installProviderMap.add(installProvider.getClass()
                                                  .getName(), installProvider);
        }
        return installProviderMap.build();
    }

    /**
     * Locate the users given on the command line (user names passed in plain
     * text), prompt for their passwords and encrypt them. Users must still pass
     * in the user name if one is required.
     * 
     * @param request Request representing a global command line request.
     * @param installOptions Options passed in on the command line.
     * @return user settings with the encrypted passwords
     */
    static Map<String, String> getUsersSecrets(final Request request, final Map<String, String> installOptions) {
        ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
        // A LinkedHashSet keeps the order in which the options were given and drops repeated
        // names.
        Set<String> users = new LinkedHashSet<>();

        // Build a list of users provided on the command line
        //
        for (String key : request.options().keySet()) {
            if ("admin-user".equals(key) ||
                    "proxy-user".equals(key) ||
                    ("gateway-user".equals(key) && "direct".equals((installOptions.get("gateway-mode"))))) {
                users.add(key);
                request.log().fine("** Added user=" + key);
            }
        }

        // Check to see if any passwords need to be encrypted and return
        //
        if (users.size() > 0) {
            Secrets secrets = Secrets.getInstance();
            CommandConsole console = CommandConsole.using(secrets,
                                                          request.system().in(),
                                                          request.system().out());
            for (String name : users) {
                // Each prompt names its user; all share the stored name.
                CommandPrompt<char[]> passwordInput = CommandPrompt.storedPassword(SECURE_NAME,
                        InstallCommandLineMessages.from("PROMPT_DB_PASSWORD",
                                "proxy-user".equals(name) ? "ORDS_PUBLIC_USER" : installOptions.get(name)));
                try {
                    CommandPromptValue<char[]> password = console.get(passwordInput);
                    if (password != null && password.get() != null) {
                        String pwd = String.valueOf(password.get());
                        // A null or empty password adds nothing for that user.
                        if (!NullOrEmpty.nullOrEmpty(pwd)) {
                            // A value already starting with "@" is kept as is; any other value is
                            // passed through Passwords.goingOut and prefixed with "@".
                            if (!pwd.startsWith("@")) {
                                pwd = "@" + Passwords.goingOut(pwd);
                            }

                            if ("admin-user".equals(name)) {
                                String username = installOptions.get(name);
                                // The admin user name comes from installOptions and passes through
                                // UserConnect.checkUsername before it is stored as sys.user.
                                username = UserConnect.checkUsername(username);
                                userMap.add("sys.user", username);
                                userMap.add("sys.password", pwd);
                            }
                            else if ("proxy-user".equals(name)) {
                                // A proxy user always maps to the fixed ORDS_PUBLIC_USER name,
                                // whatever value the option carried; only the password comes from
                                // the prompt.
                                userMap.add("db.username", "ORDS_PUBLIC_USER")
                                       .add("user.name.public", "ORDS_PUBLIC_USER")
                                       .add("user.public.password", pwd);
                            }
                            else if ("gateway-user".equals(name)) {
                                // For the gateway user only the password is recorded; the user
                                // name stays in the original options.
                                userMap.add("gateway.password", pwd);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
                }
            }
        }
        return userMap.build();
    }
}
