/*
 * Reads the extract folder for a non-interactive run. The builder only checks that a console
 * exists and does not keep it. The options map is empty unless cmdOptions is set.
 * extractCmdOptions requires script-folder and hands it, with the log, to the base class's
 * getFolder, whose map it returns.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Takes the folder to extract the scripts into from --script-folder; the folder is created when
 * missing.
 */
public class ExtractNonInteractive extends BaseCLI {
    private final Log log;
    private final Map<String, String> cmdOptions;

    private ExtractNonInteractive(Log log, Map<String, String> cmdOptions) {
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    /** A map holding script-folder. */
    public Map<String, String> extractCmdOptions() throws IOException {
        String folder = cmdOptions.get("script-folder");
        // Only an absent option fails here; an empty value is passed on to getFolder.
        if (folder == null) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_SCRIPT_FOLDER_MISSING"));
        }
        return getFolder(log, folder, "script-folder", true);
    }

    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // A null console is refused before any Builder exists.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        /**
         * Empty by default, so building without cmdOptions leads to the missing-folder error.
         */
        private Map<String, String> cmdOptions = Maps.empty();

        Builder(Log log) {
            this.log = log;
        }

        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public ExtractNonInteractive build() {
            return new ExtractNonInteractive(log, cmdOptions);
        }
    }
}
