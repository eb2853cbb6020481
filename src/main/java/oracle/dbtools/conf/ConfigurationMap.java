/*
 * Holds string settings in a sorted, unmodifiable map. read() loads a properties XML file,
 * modify() and Builder make changed copies, and asInputStream() writes the settings back as
 * properties XML. An instance never changes after it is built.
 */
package oracle.dbtools.conf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Settings held in memory, read from and written as a Java properties XML file.
 */
public final class ConfigurationMap implements Configuration {
    private final Map<String, String> values;

    private ConfigurationMap(Map<String, String> values) {
        // The map handed in is always a fresh TreeMap from Builder.build, so keys iterate in
        // sorted order and no builder can change it later.
        this.values = Collections.unmodifiableMap(values);
    }

    /** The settings in the file, or none when the file does not exist. */
    public static ConfigurationMap read(Path file) throws IOException {
        Builder builder = builder();
        // A missing file gives an empty map; a malformed one fails in loadFromXML with an
        // IOException.
        if (Files.exists(file)) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.loadFromXML(in);
            }
            // Only entries whose key and value are both strings are taken.
            for (String key : properties.stringPropertyNames()) {
                builder.add(key, properties.getProperty(key));
            }
        }
        return builder.build();
    }

    public static Builder builder() {
        return new Builder(new TreeMap<>());
    }

    public Builder modify() {
        // Copies, so changes made through the builder leave this instance as it was.
        return new Builder(new TreeMap<>(values));
    }

    @Override
    public String get(String key) {
        // Null when the key is absent.
        return values.get(key);
    }

    @Override
    public Set<String> keys() {
        return values.keySet();
    }

    /** The settings as a properties XML document. */
    public InputStream asInputStream() throws IOException {
        Properties properties = new Properties();
        properties.putAll(values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null comment writes no comment element; storeToXML encodes as UTF-8.
        properties.storeToXML(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        private final Map<String, String> values;

        private Builder(Map<String, String> values) {
            this.values = values;
        }

        /** Sets a key; a later value replaces an earlier one. */
        public Builder add(String key, String value) {
            values.put(key, value);
            return this;
        }

        /** Sets every key of {@code conf}. */
        public Builder add(Configuration conf) {
            for (String key : conf.keys()) {
                values.put(key, conf.get(key));
            }
            return this;
        }

        public Builder remove(String key) {
            values.remove(key);
            return this;
        }

        public Builder clear() {
            values.clear();
            return this;
        }

        public ConfigurationMap build() {
            // Copied again so the builder can keep changing and build more maps without touching
            // this one.
            return new ConfigurationMap(new TreeMap<>(values));
        }
    }
}
