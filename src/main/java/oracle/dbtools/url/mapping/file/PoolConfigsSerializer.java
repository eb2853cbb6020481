/*
 * Links the pool configs to configuration export and import. Retrieval copies the current file
 * into the archive under its fixed name. Each update session parses that entry when it is offered
 * and writes it only when the session finishes.
 */
package oracle.dbtools.url.mapping.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;

import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Puts url-mapping.xml in the configuration archive and takes it back; the file is written
 * only when the archive holds one and it reads as valid pool mappings.
 */
@Provides
public class PoolConfigsSerializer implements ConfigurationSerializer {
    private final PoolConfigs poolConfigs;

    @Inject
    public PoolConfigsSerializer(PoolConfigs poolConfigs) {
        this.poolConfigs = poolConfigs;
    }

    @Override
    public void retrieveConfiguration(ZipBuilder zip) throws IOException {
        // Nothing is added when no file exists, so an exported archive may lack the entry.
        if (poolConfigs.exists()) {
            try (InputStream in = java.nio.file.Files.newInputStream(poolConfigs.file())) {
                zip.add(PoolConfigs.POOL_CONFIG_FILE, in);
            }
        }
    }

    @Override
    public Updater startUpdate() {
        return new Updater() {
            // Kept until finish so the file is written once, after the whole archive was read; it
            // stays null if the entry never arrives.
            private List<PoolMapping> received;

            @Override
            public boolean storeConfigurationResource(String name, InputStream content) throws IOException {
                if (!PoolConfigs.POOL_CONFIG_FILE.equals(name)) {
                    // Other names are declined with false and their content is not read.
                    return false;
                }
                // Parsed as soon as it arrives, but written only in finish.
                received = poolConfigs.read(new InputStreamReader(content, StandardCharsets.UTF_8));
                return true;
            }

            @Override
            public void finish() throws IOException {
                if (received != null) {
                    poolConfigs.write(received);
                }
            }
        };
    }
}
