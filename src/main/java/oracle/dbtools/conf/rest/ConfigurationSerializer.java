package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;

/**
 * A part of the configuration that can be exported to, and restored from, the configuration
 * archive.
 */
public interface ConfigurationSerializer {
    /**
     * Adds this part's entries to the archive.
     */
    void retrieveConfiguration(ZipBuilder zip) throws IOException;

    Updater startUpdate() throws IOException;

    interface Updater {
        /**
         * Stores the entry if it belongs to this part; false leaves it to the next updater.
         */
        boolean storeConfigurationResource(String name, InputStream content) throws IOException;

        void finish() throws IOException;
    }
}
