/*
 * Loads a template by asking the resources for the path's URL, reading all its bytes and decoding
 * them as UTF-8 into a new MustacheTemplate.
 */
package oracle.dbtools.common.mustache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads {@link MustacheTemplate}s (UTF-8 text) from resources.
 */
public class MustacheResources {
    private final Log log;
    private final Resources resources;

    public MustacheResources(Log log, Resources resources) {
        this.log = log;
        this.resources = resources;
    }

    public MustacheTemplate template(String path) throws IOException {
        final URL url = resources.resource(path);
        // A missing resource is logged as a warning and thrown as a FileNotFoundException carrying
        // the path, distinct from a read failure's IOException.
        if (url == null) {
            log.warning("No template at " + path);
            throw new FileNotFoundException(path);
        }
        // The stream is closed even when reading fails.
        try (InputStream in = url.openStream()) {
            return new MustacheTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
