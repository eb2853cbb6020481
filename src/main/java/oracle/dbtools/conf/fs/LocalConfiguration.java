/*
 * Reads and writes the global settings file under a configuration folder. Each get and keys reads
 * the file anew through ConfigurationMap. Each set or remove reads it, makes the change on a copy
 * and rewrites the whole file.
 */
package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The global settings of a configuration folder, {@code global/settings.xml}, read as they are on
 * disk at each use.
 */
public class LocalConfiguration implements Configuration {
    private static final String GLOBAL_SETTINGS = "global/settings.xml";

    private final Log log;
    private final Path file;

    public LocalConfiguration(Log log, Path configFolder) {
        this.log = log;
        // The path is fixed at construction; the file need not exist, and reads then give no
        // settings.
        this.file = configFolder.resolve(GLOBAL_SETTINGS);
    }

    @Override
    public String get(String key) {
        return settings().get(key);
    }

    @Override
    public Set<String> keys() {
        return settings().keys();
    }

    public void set(String key, String value) throws IOException {
        write(settings().modify().add(key, value).build());
    }

    public void remove(String key) throws IOException {
        write(settings().modify().remove(key).build());
    }

    private ConfigurationMap settings() {
        try {
            // Wrapped unchecked because get and keys declare no IOException.
            return ConfigurationMap.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(ConfigurationMap settings) throws IOException {
        // Creates global/ on the first write into a new folder.
        Files.createDirectories(file.getParent());
        // newOutputStream truncates, so the file holds only the new settings.
        try (InputStream in = settings.asInputStream(); OutputStream out = Files.newOutputStream(file)) {
            in.transferTo(out);
        }
        log.fine("Wrote " + file);
    }
}
