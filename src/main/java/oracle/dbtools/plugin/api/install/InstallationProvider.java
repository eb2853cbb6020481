package oracle.dbtools.plugin.api.install;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * A step of the installation: it declares its command-line options, checks them, and gathers its
 * settings either by prompting or from the given options.
 */
public interface InstallationProvider {
    /** Names of every option this provider reads. */
    Set<String> getOptions();

    /** Options declared on the command line for the given kind of run, or null for none. */
    InstallationOptions getCommandLineOptions(InstallType type);

    boolean validOptions(Map<String, String> options) throws Exception;

    Map<String, String> prompts(InstallType type, Map<String, String> defaultValues) throws Exception;

    Map<String, String> prompts(InstallType type, Map<String, String> defaultValues,
            Map<String, ConfigurationSetting> settings) throws Exception;

    Map<String, String> nonInteractive(InstallType type, Map<String, String> options) throws Exception;
}
