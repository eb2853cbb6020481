package oracle.dbtools.conf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The configuration folder the program runs with ({@code --config DIR}) and the layout it is in: {@code LEGACY},
 * with {@code defaults.xml} in the folder, or {@code LOCAL}, with {@code global/settings.xml} and
 * {@code databases/POOL/pool.xml}.
 */
public final class ConfigurationContext {
    public static final String LEGACY_SETTINGS = "defaults.xml";
    public static final String GLOBAL_SETTINGS = "global/settings.xml";

    public enum State {
        LEGACY, LOCAL
    }

    private final Path folder;
    private final State state;
    private final Log log;

    private ConfigurationContext(Path folder, Log log) {
        this.folder = folder;
        this.log = log;
        this.state = folder != null && Files.isRegularFile(folder.resolve(LEGACY_SETTINGS)) ? State.LEGACY
                : State.LOCAL;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The configuration folder, or null when none was given. */
    public Path folder() {
        return folder;
    }

    public State state() {
        return state;
    }

    public Log log() {
        return log;
    }

    /** The settings that apply to every pool, read from the folder; none when there is no folder or file. */
    public Configuration globalSettings() {
        if (folder == null) {
            return ConfigurationMap.builder().build();
        }
        try {
            return ConfigurationMap.read(folder.resolve(state == State.LEGACY ? LEGACY_SETTINGS : GLOBAL_SETTINGS));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The context as the folder is now, its layout read again (as after the installer has written it). */
    public ConfigurationContext ensureLatest() {
        return new ConfigurationContext(folder, log);
    }

    public static final class Builder {
        private boolean requireConfiguration;
        private Path folder;
        private Log log = FallbackLog.log();

        /** Whether {@link #build()} fails when the folder does not exist. */
        public Builder requireConfiguration(boolean requireConfiguration) {
            this.requireConfiguration = requireConfiguration;
            return this;
        }

        public Builder using(Path folder) {
            this.folder = folder;
            return this;
        }

        public Builder log(Log log) {
            this.log = log;
            return this;
        }

        public ConfigurationContext build() {
            if (requireConfiguration && (folder == null || !Files.isDirectory(folder))) {
                throw new UncheckedIOException(new NoSuchFileException(String.valueOf(folder)));
            }
            return new ConfigurationContext(folder, log);
        }
    }
}
