/*
 * Provides the "migrate" command with "config" and "parameters" subcommands. execute attaches
 * handlers to a static command tree, runs it, and turns a captured error back into a thrown
 * exception. "migrate config" collects options, defaulting config to the context folder. It then
 * checks that the folder exists and holds a legacy configuration, runs InstallMigrate for the
 * chosen pool, and logs the resulting path. "migrate parameters" chooses interactive or silent
 * handling; both only log a message and report success.
 */
package oracle.dbtools.installer.cli;

import java.nio.file.Paths;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

@Provides()
@Command(name = "migrate", description = @TranslatableText(type = InstallCommandLineMessages.class, id = "MIGRATE_DESCRIPTION"), processArgs = true)
public class MigrateCommandLine implements CommandProvider {
    /**
     * All registered setting definitions keyed by name, handed to InstallMigrate.
     */
    private final java.util.Map<java.lang.String, oracle.dbtools.plugin.api.conf.ConfigurationSetting> settings;

    /**
     * Folder from the configuration context; may be null, and is then not used as a default.
     */
    private final java.nio.file.Path defaultConfigFolder;

    private final oracle.dbtools.plugin.api.logging.Log log;

    /**
     * Source of the shell and passed to the command interpreter at execution.
     */
    private final oracle.dbtools.entrypoint.SystemState system;

    private static final java.lang.String CONFIG_SUBCOMMAND = "config";

    private static final java.lang.String DEFAULT_POOL = "default";

    private static final java.lang.String MIGRATE_COMMAND = "migrate";

    private static final java.lang.String PARAMETERS_SUBCOMMAND = "parameters";

    /**
     * Duplicate qualifier names keep the first definition, and the TreeMap keeps the names sorted.
     */
    @javax.inject.Inject
    MigrateCommandLine(oracle.dbtools.plugin.api.logging.Log log, oracle.dbtools.entrypoint.SystemState system, oracle.dbtools.conf.ConfigurationContext configurationContext, oracle.dbtools.plugin.api.types.TypeReflections types, oracle.dbtools.plugin.api.di.InstanceLocator instances) {
        this.log = log;
        this.system = system;
        this.defaultConfigFolder = configurationContext.folder();
        this.settings = types.singletons().<oracle.dbtools.plugin.api.conf.ConfigurationSetting>qualifiedInstances(oracle.dbtools.plugin.api.conf.ConfigurationSetting.class).stream().collect(java.util.stream.Collectors.toMap((q) -> q.qualifier().name(), (q) -> q.get(), (setting1, setting2) -> setting1, java.util.TreeMap::new));
    }

    public int execute(java.lang.Iterable<java.lang.String> args) throws java.lang.Exception {
        oracle.dbtools.cmdline.ShellCommand shell = ShellCommand.from(system);
        if (defaultConfigFolder != null) {
            this.log.fine("Using configuration folder -> " + defaultConfigFolder.toAbsolutePath());
        }
        // Binds the handlers by command path: "migrate" alone, "migrate config" and "migrate
        // parameters".
        CommandLineInterface.Instance cli = oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_CLI.shell(shell).onInvoke(oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_COMMAND).call(this::migrate).onInvoke(oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_COMMAND, oracle.dbtools.installer.cli.MigrateCommandLine.CONFIG_SUBCOMMAND).call(this::migrateConfig).onInvoke(oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_COMMAND, oracle.dbtools.installer.cli.MigrateCommandLine.PARAMETERS_SUBCOMMAND).call(this::migrateParameters);
        CommandLineInterface.ExitStatus status = cli.command(oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_COMMAND).execute(log, system, args);
        // A handler's error is rethrown rather than returned as an exit code, so a failed
        // migration surfaces as an exception to the caller.
        if (status.error().isPresent()) {
            java.lang.Throwable t = status.error().get();
            if (t instanceof java.lang.Exception) {
                throw ((java.lang.Exception) (t));
            }else
                throw ((java.lang.Error) (t));

        }
        return status.status();
    }

    /**
     * Shows usage on a help option; otherwise hands the request on through next().
     */
    private CommandLineInterface.ExitStatus migrate(CommandLineInterface.Request request) {
        request.log().fine("migrate command line: " + request.toString());
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        return request.next();
    }

    /**
     * Checks run in a fixed order: config given or defaulted, folder exists, legacy configuration
     * present. Only then is the migration attempted. Any exception becomes an error status, which
     * execute rethrows.
     */
    private CommandLineInterface.ExitStatus migrateConfig(CommandLineInterface.Request request) {
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        try {
            java.util.Map<java.lang.String, java.lang.String> cmdLineOptions = getSpecifiedOptions(request);
            if (!validOptions(cmdLineOptions)) {
                throw new oracle.dbtools.common.install.InstallerException(oracle.dbtools.installer.cli.InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }
            java.nio.file.Path configPath = (cmdLineOptions.containsKey("config")) ? Paths.get(cmdLineOptions.get("config")) : null;
            // Reached only when no config option was given and no default folder exists.
            if (configPath == null) {
                throw new oracle.dbtools.common.install.InstallerException(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("MIGRATE_CONFIG_MISSING", configPath));
            }
            if (!oracle.dbtools.common.util.Files.isDirectory(configPath)) {
                throw new oracle.dbtools.common.install.InstallerException(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("MIGRATE_CONFIG_PATH_NOT_EXIST", configPath));
            }
            if (!oracle.dbtools.installer.migrate.InstallMigrate.isLegacyConfiguration(configPath)) {
                throw new oracle.dbtools.common.install.InstallerException(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("MIGRATE_LEGACY_CONFIG_NOT_EXIST", configPath));
            }
            java.util.Map<java.lang.String, java.lang.String> migrateOptions = migrateLegacyConfigurations(cmdLineOptions);
            // Logs the path returned by the migration, which may differ from the one requested.
            java.lang.String path = migrateOptions.get("config");
            request.log().info(oracle.dbtools.installer.cli.InstallCommandLineMessages.format("MIGRATE_LEGACY_COMPLETED", path));
            return request.ok();
        } catch (java.lang.Exception e) {
            return request.error(e);
        }
    }

    /**
     * Chooses interactive or silent handling from the options; exceptions become an error status,
     * as in migrateConfig.
     */
    private CommandLineInterface.ExitStatus migrateParameters(CommandLineInterface.Request request) {
        if (request.isHelpOptionPresent()) {
            return request.usage();
        }
        try {
            java.util.Map<java.lang.String, java.lang.String> cmdLineOptions = getSpecifiedOptions(request);
            if (!validOptions(cmdLineOptions)) {
                throw new oracle.dbtools.common.install.InstallerException(oracle.dbtools.installer.cli.InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
            }
            boolean interactive = isInteractive(request, cmdLineOptions);
            if (interactive) {
                interactiveMigrateParameters(request, cmdLineOptions);
            }else {
                silentMigrateParameters(request, cmdLineOptions);
            }
            return request.ok();
        } catch (java.lang.Exception e) {
            return request.error(e);
        }
    }

    private CommandLineInterface.ExitStatus interactiveMigrateParameters(CommandLineInterface.Request request, java.util.Map<java.lang.String, java.lang.String> installOptions) {
        request.log().info("Migrating the legacy parameter file is currently unavailable");
        return request.ok();
    }

    private CommandLineInterface.ExitStatus silentMigrateParameters(CommandLineInterface.Request request, java.util.Map<java.lang.String, java.lang.String> installOptions) {
        request.log().info("Migrating the legacy parameter file is currently unavailable");
        return request.ok();
    }

    /**
     * When the migration reports a config path different from the one given, returns a copy of the
     * options with config replaced and every other entry kept. For example config=/old with a
     * reported /new yields config=/new. Otherwise the input map is returned unchanged. The pool
     * defaults to "default" when db-pool is absent.
     */
    private java.util.Map<java.lang.String, java.lang.String> migrateLegacyConfigurations(java.util.Map<java.lang.String, java.lang.String> migrateOptions) throws java.lang.Exception {
        oracle.dbtools.common.immutables.ImmutableMap.Builder<java.lang.String, java.lang.String> options = oracle.dbtools.common.immutables.Immutables.maps().builder();
        java.nio.file.Path configPath = Paths.get(migrateOptions.get("config"));
        java.lang.String dbPool = (migrateOptions.get("db-pool") != null) ? migrateOptions.get("db-pool") : oracle.dbtools.installer.cli.MigrateCommandLine.DEFAULT_POOL;
        oracle.dbtools.installer.migrate.InstallMigrate mig = InstallMigrate.builder(log).config(configPath).dbPoolOption(dbPool).using(settings).build();
        java.util.Map<java.lang.String, java.lang.String> migInfo = mig.migrateLegacyConfigurations();
        java.lang.String modifiedConfig = migInfo.get("config");
        if (!configPath.toString().equals(modifiedConfig)) {
            for (java.lang.String name : migrateOptions.keySet()) {
                if (name.equals("config")) {
                    options.add("config", modifiedConfig);
                }else {
                    options.add(name, migrateOptions.get(name));
                }
            }
            return options.build();
        }
        return migrateOptions;
    }

    /**
     * Reads each name in MigrateOptions.MIGRATE_CONFIG_OPTIONS as a string and keeps only non-null
     * values. When config was not given, it adds the absolute path of the default folder.
     */
    private java.util.Map<java.lang.String, java.lang.String> getSpecifiedOptions(CommandLineInterface.Request request) {
        oracle.dbtools.common.immutables.ImmutableMap.Builder<java.lang.String, java.lang.String> cmdLineOptions = oracle.dbtools.common.immutables.Immutables.maps().builder();
        java.util.Set<java.lang.String> allOptions = MigrateOptions.MIGRATE_CONFIG_OPTIONS;
        for (java.lang.String key : allOptions) {
            java.lang.String value = request.option(key).as(java.lang.String.class);
            if (value != null) {
                cmdLineOptions.add(key, value);
                this.log.fine((("getSpecifiedOptions, key=" + key) + " value=") + value);
            }
        }
        if ((!cmdLineOptions.containsKey("config")) && (defaultConfigFolder != null)) {
            cmdLineOptions.add("config", defaultConfigFolder.toAbsolutePath().toString());
            this.log.fine((("Adding command line options - Key: config Value: " + defaultConfigFolder.toAbsolutePath().toString())));
        }
        return cmdLineOptions.build();
    }

    /**
     * Interactive when "interactive" or "i" is given, or when config is the only option. For
     * example, no options plus a default folder gives a map holding only config, so the result is
     * interactive.
     */
    private boolean isInteractive(CommandLineInterface.Request request, java.util.Map<java.lang.String, java.lang.String> cmdLineOptions) {
        boolean interactive = cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i");
        if (interactive) {
            return true;
        }
        if ((cmdLineOptions.size() == 1) && cmdLineOptions.containsKey("config")) {
            return true;
        }
        return false;
    }

    private boolean validOptions(java.util.Map<java.lang.String, java.lang.String> cmdOptions) throws java.lang.Exception {
        return true;
    }

    /**
     * Command tree: "migrate" holds "config", which declares no options here, and "parameters",
     * which declares command, file-name and output-file.
     */
    private static final CommandLineInterface MIGRATE_CLI = oracle.dbtools.cmdline.CommandLine.cli().modify().startCommand(oracle.dbtools.installer.cli.MigrateCommandLine.MIGRATE_COMMAND, InstallCommandLineMessages.from("MIGRATE_DESCRIPTION")).startCommand(oracle.dbtools.installer.cli.MigrateCommandLine.CONFIG_SUBCOMMAND, InstallCommandLineMessages.from("MIGRATE_CONFIG_DESCRIPTION")).endCommand().startCommand(oracle.dbtools.installer.cli.MigrateCommandLine.PARAMETERS_SUBCOMMAND, InstallCommandLineMessages.from("MIGRATE_PARAMETERS_DESCRIPTION")).option("command", InstallCommandLineMessages.from("DESCRIP_MIGRATE_COMMAND_OPTION")).option("file-name", InstallCommandLineMessages.from("DESCRIP_PARAM_FILE_NAME_OPTION")).option("output-file", InstallCommandLineMessages.from("DESCRIP_OUTPUT_FILE_OPTION")).endCommand().endCommand().build();
}
