/*
 * Declares the extract command's options: script-folder takes a String, while interactive and its
 * short form i are Boolean flags. OPTIONS lists the same three names that getOptions describes.
 */
package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.install.InstallationOptions;

/**
 * The command-line options of extract scripts.
 */
public final class ExtractOptions {
    public static final Set<String> OPTIONS = Immutables.sets().<String>builder()
            .add(Iterables.iterable("script-folder", "interactive", "i"))
            .build();

    private ExtractOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a new InstallationOptions on each call, with a message for each option's description.
     */
    public InstallationOptions getOptions() {
        return InstallationOptions.builder()
                .option("script-folder", String.class, InstallCommandLineMessages.from("DESCRIP_SCRIPT_FOLDER_OPTION"))
                .option("interactive", Boolean.class, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"))
                .option("i", Boolean.class, InstallCommandLineMessages.from("DESCRIP_I_OPTION"))
                .build();
    }

    public static class Builder {
        Builder() {
        }

        public ExtractOptions build() {
            return new ExtractOptions();
        }
    }
}
