/*
 * Reads a cloud wallet zip into memory, keyed by bare file name, and parses its dbtools.properties
 * into DatabaseToolsProperties. The first time the files are needed, it writes them into a
 * temporary folder. configure and getTNSNames both go through folder(), which unpacks once per
 * instance and reuses that folder afterwards. The Builder takes over the same file map and lets
 * the properties be replaced, so a modified archive shares the bytes but unpacks into its own
 * folder.
 */
package oracle.dbtools.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * A cloud wallet archive (zip): its {@code tnsnames.ora}, its auto-login wallet {@code cwallet.sso} and the tools'
 * {@link DatabaseToolsProperties}. Configuring a data source unpacks the files into a temporary folder that serves
 * as the TNS admin and wallet folder.
 */
public final class OracleWalletArchive {
    private static final String TNSNAMES = "tnsnames.ora";
    private static final String WALLET = "cwallet.sso";
    private static final String PROPERTIES = "dbtools.properties";

    /**
     * File name to content, in zip order; a later entry with the same base name replaces an
     * earlier one.
     */
    private final Map<String, byte[]> files;
    private final DatabaseToolsProperties properties;
    /**
     * Null until folder() first succeeds; set and read only inside that synchronized method.
     */
    private File folder;

    private OracleWalletArchive(Map<String, byte[]> files, DatabaseToolsProperties properties) {
        this.files = files;
        this.properties = properties;
    }

    public static OracleWalletArchive read(InputStream in) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
                // Only the last path segment is kept, so entries in subfolders land flat in one
                // folder; e.g. wallet/tnsnames.ora is stored as tnsnames.ora. readAllBytes reads
                // just the current entry.
                files.put(new File(entry.getName()).getName(), zip.readAllBytes());
            }
        }
        // Input in which ZipInputStream finds no file entries, such as an empty zip, is rejected.
        if (files.isEmpty()) {
            throw new IOException("Not a wallet archive");
        }
        Properties props = new Properties();
        // Without dbtools.properties the Properties stay empty, and both the service alias and the
        // proxy come out null.
        if (files.containsKey(PROPERTIES)) {
            props.load(new ByteArrayInputStream(files.get(PROPERTIES)));
        }
        // The proxy goes through URI.create, so a malformed value makes read throw
        // IllegalArgumentException.
        String proxy = props.getProperty("httpsProxy");
        return new OracleWalletArchive(files,
                new DatabaseToolsProperties(props.getProperty("serviceAlias"), proxy == null ? null : URI.create(proxy)));
    }

    public DatabaseToolsProperties getDatabaseToolsProperties() {
        return properties;
    }

    public Builder modify() {
        return new Builder(this);
    }

    /**
     * @return true when the archive holds the aliases and the wallet a connection needs.
     */
    public boolean isConfigurable() {
        // Checks only that both files are present, not their contents.
        return files.containsKey(TNSNAMES) && files.containsKey(WALLET);
    }

    /**
     * Points the builder at the unpacked archive, and at its proxy when one is set.
     */
    public void configure(OracleDataSources.Builder builder) throws IOException {
        // Unpacks on first use; the TNS admin and the wallet location both point at the same
        // folder.
        File dir = folder();
        builder.tnsAdmin(dir.getPath()).walletLocation(dir.getPath()).httpsProxy(properties.httpsProxy());
    }

    public TNSNames getTNSNames() {
        try {
            // I/O failures, including those while unpacking, are rethrown unchecked.
            return new TNSNames(TNSHelper.parseTnsFile(new File(folder(), TNSNAMES)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized File folder() throws IOException {
        if (folder == null) {
            // The folder is registered for deletion before its files; deleteOnExit runs in reverse
            // order, so the files go first and the emptied folder can then be removed.
            File dir = Files.createTempDirectory("wallet").toFile();
            dir.deleteOnExit();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                File f = new File(dir, file.getKey());
                Files.write(f.toPath(), file.getValue());
                f.deleteOnExit();
            }
            // Assigned only after every file is written, so a failed write leaves folder null and
            // the next call starts over in a new temporary folder.
            folder = dir;
        }
        return folder;
    }

    /** The aliases of the archive's tnsnames.ora. */
    public static final class TNSNames {
        private final List<TCPTNSEntry> entries;

        private TNSNames(List<TCPTNSEntry> entries) {
            this.entries = entries;
        }

        /**
         * @return the entry of that alias (in any case), or null.
         */
        public TCPTNSEntry getTNSEntry(String alias) {
            // A linear scan: when names repeat, the first match wins, and a null alias matches
            // nothing.
            for (TCPTNSEntry entry : entries) {
                if (entry.getName().equalsIgnoreCase(alias)) {
                    return entry;
                }
            }
            return null;
        }
    }

    public static final class Builder {
        private final Map<String, byte[]> files;
        private DatabaseToolsProperties properties;

        private Builder(OracleWalletArchive from) {
            // The map is shared with the source archive, not copied.
            files = from.files;
            properties = from.properties;
        }

        public Builder databaseToolsProperties(DatabaseToolsProperties props) {
            properties = props;
            return this;
        }

        public OracleWalletArchive build() {
            // The new archive has no unpacked folder yet and makes its own on first use.
            return new OracleWalletArchive(files, properties);
        }
    }
}
