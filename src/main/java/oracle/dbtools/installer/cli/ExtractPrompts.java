/*
 * Asks interactively where to extract the scripts. The builder refuses a null console and takes
 * defaults that are empty unless given. extractPrompts picks the default folder and then hands the
 * console, log, the shared prompt and that default to the base class's promptFolder, returning its
 * map under script-folder.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks for the folder to extract the scripts into; the folder is created when missing.
 */
public class ExtractPrompts extends BaseCLI {
    /**
     * Static, so every instance asks with the same prompt.
     */
    private static final Prompt SCRIPT_FOLDER_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_SCRIPT_FOLDER"))
            .build();

    private final CommandConsole console;
    private final Log log;
    private final Map<String, String> defaultValues;

    private ExtractPrompts(CommandConsole console, Log log, Map<String, String> defaultValues) {
        this.console = console;
        this.log = log;
        this.defaultValues = defaultValues;
    }

    /** A map holding script-folder. */
    public Map<String, String> extractPrompts() throws IOException {
        // A script-folder default wins. Otherwise the default is the current working directory as
        // an absolute path with "." segments removed.
        String defaultFolder = defaultValues.get("script-folder");
        if (defaultFolder == null) {
            defaultFolder = Paths.get(".").toAbsolutePath().normalize().toString();
        }
        return promptFolder(console, log, SCRIPT_FOLDER_PROMPT, defaultFolder, "script-folder", true);
    }

    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // Refused here, so later steps never see a null console.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        private Map<String, String> defaultValues = Maps.empty();

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder defaultValues(Map<String, String> defaultValues) {
            this.defaultValues = defaultValues;
            return this;
        }

        public ExtractPrompts build() {
            return new ExtractPrompts(console, log, defaultValues);
        }
    }
}
