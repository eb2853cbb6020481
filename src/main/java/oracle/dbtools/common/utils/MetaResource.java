/*
 * Names a resource by path within a class loader and opens it on demand, turning the loader's null
 * for a missing resource into FileNotFoundException.
 */
package oracle.dbtools.common.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource at a path of a class loader.
 */
public class MetaResource {
    private final ClassLoader loader;
    private final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    /**
     * Each call opens a new stream, which the caller must close.
     */
    public InputStream openStream() throws IOException {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path);
        }
        return in;
    }

    @Override
    public String toString() {
        return path;
    }
}
