package oracle.dbtools.common.resources;

import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The resources under a base folder of other resources. A path is resolved against the base and
 * normalized first, so {@code charts/../index.html} names {@code index.html}; a path that leaves
 * the base names nothing.
 */
public class ResourcesContainer implements Resources {
    private final Resources resources;
    private final String base;

    private ResourcesContainer(Resources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(Resources resources) {
        return new Builder(resources);
    }

    @Override
    public URL resource(String path) {
        final Deque<String> segments = new ArrayDeque<>();
        for (String segment : (base + (path.startsWith("/") ? path.substring(1) : path)).split("/", -1)) {
            if (segment.equals("..")) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.removeLast();
            } else if (!segment.equals(".")) {
                segments.addLast(segment);
            }
        }
        final String resolved = String.join("/", segments);
        return resolved.startsWith(base) ? resources.resource(resolved) : null;
    }

    public static class Builder {
        private final Resources resources;
        private String base = "";

        Builder(Resources resources) {
            this.resources = resources;
        }

        /** The folder the paths are relative to; "/" is the root. */
        public Builder base(String base) {
            final String folder = base.startsWith("/") ? base.substring(1) : base;
            this.base = folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
