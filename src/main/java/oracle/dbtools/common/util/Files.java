/*
 * Thin wrappers over java.nio.file.Files and java.io.File: the existence and folder checks return
 * false for a null path and mkdirs does nothing for one, while the stream, reader, writer and time
 * methods pass the path straight to the JDK. outputStream creates missing parent folders before
 * opening, and writer puts UTF-8 text over that stream.
 */
package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * File helpers that tolerate null paths.
 */
public final class Files {
    private Files() {
    }

    public static boolean exists(Path path) {
        return path != null && java.nio.file.Files.exists(path);
    }

    public static boolean isDirectory(Path path) {
        return path != null && java.nio.file.Files.isDirectory(path);
    }

    /** Creates the folder and any missing parents. */
    public static void mkdirs(Path folder) throws IOException {
        if (folder != null) {
            java.nio.file.Files.createDirectories(folder);
        }
    }

    /** Opens the file for writing, creating its parent folders first. */
    public static OutputStream outputStream(Path path) throws IOException {
        // Made absolute first because a bare name such as out.txt has a null parent; its absolute
        // parent is the working folder, which mkdirs then creates if absent, and a root's null
        // parent is skipped by mkdirs.
        mkdirs(path.toAbsolutePath().getParent());
        return java.nio.file.Files.newOutputStream(path);
    }

    public static InputStream inputStream(File file) throws IOException {
        return java.nio.file.Files.newInputStream(file.toPath());
    }

    /** A UTF-8 writer over {@link #outputStream(Path)}. */
    public static Writer writer(Path path) throws IOException {
        return Text.writer(outputStream(path));
    }

    public static Reader reader(Path path) throws IOException {
        return java.nio.file.Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    public static long lastModified(Path path) throws IOException {
        return java.nio.file.Files.getLastModifiedTime(path).toMillis();
    }

    public static File file(String path) {
        return new File(path);
    }
}
