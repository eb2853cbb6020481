/*
 * Buffers each entry's bytes in memory under its name; build writes them in first-added order to
 * an in-memory zip and returns it as a stream.
 */
package oracle.dbtools.common.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects named entries and builds a zip archive of them; a repeated name replaces the entry.
 */
public final class ZipBuilder {
    private final Map<String, byte[]> entries = new LinkedHashMap<>();

    private ZipBuilder() {
    }

    public static ZipBuilder builder() {
        return new ZipBuilder();
    }

    public ZipBuilder add(String name, byte[] content) {
        // Cloned so later changes to the caller's array don't alter the entry.
        entries.put(name, content.clone());
        return this;
    }

    /**
     * Reads to the end of the stream but does not close it; the caller owns it.
     */
    public ZipBuilder add(String name, InputStream content) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = content.read(buffer); n >= 0; n = content.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        // A replaced name keeps its first position: adding a, then b, then a again gives a (new
        // bytes), then b.
        entries.put(name, bytes.toByteArray());
        return this;
    }

    public InputStream build() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        // Taken after the try has closed the zip, which writes the archive's central directory;
        // bytes taken earlier would be incomplete.
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
