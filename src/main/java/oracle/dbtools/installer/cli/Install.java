/*
 * Serves as the installation provider; it is marked @Provides and injected with a Log and the
 * SystemState. Each call hands off to a freshly built helper: the option names and per-type
 * options come from InstallOptions, validation from ValidateOptions, and the two ways of gathering
 * values from the prompt and non-interactive classes. Those two get a new console built from the
 * system console on every call.
 */
package oracle.dbtools.installer.cli;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.install.InstallType;
import oracle.dbtools.plugin.api.install.InstallationOptions;
import oracle.dbtools.plugin.api.install.InstallationProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The main installation step: the pool, its connection, users and PL/SQL gateway mode, gathered by
 * {@link InstallPrompts} or {@link InstallNonInteractive} and checked by {@link ValidateOptions}.
 */
@Provides
public class Install implements InstallationProvider {
    private final Log log;
    private final SystemState system;

    @Inject
    Install(Log log, SystemState system) {
        this.log = log;
        this.system = system;
    }

    @Override
    public Set<String> getOptions() {
        return InstallOptions.OPTIONS;
    }

    @Override
    public InstallationOptions getCommandLineOptions(InstallType type) {
        return InstallOptions.options(type);
    }

    @Override
    public boolean validOptions(Map<String, String> options) throws Exception {
        // Each check builds a new ValidateOptions from the given map.
        return ValidateOptions.builder(log).options(options).build().isValidOptions();
    }

    @Override
    public Map<String, String> prompts(InstallType type, Map<String, String> defaultValues) throws Exception {
        // With no configuration settings, the prompts receive an empty map.
        return prompts(type, defaultValues, Maps.empty());
    }

    @Override
    public Map<String, String> prompts(InstallType type, Map<String, String> defaultValues,
            Map<String, ConfigurationSetting> settings) throws Exception {
        // The install type and configuration settings shape what is asked; the result is the map
        // that installerPrompts returns.
        return InstallPrompts.builder(console(), log).defaultValues(defaultValues).settings(settings)
                .installType(type).build().installerPrompts();
    }

    @Override
    public Map<String, String> nonInteractive(InstallType type, Map<String, String> options) throws Exception {
        return InstallNonInteractive.builder(console(), log).cmdOptions(options).installType(type).build()
                .installerNonInteractive();
    }

    private CommandConsole console() {
        // Wraps the system console with the shared Secrets instance; a new wrapper is made each
        // time.
        return CommandConsole.using(Secrets.getInstance(), system.console());
    }
}
