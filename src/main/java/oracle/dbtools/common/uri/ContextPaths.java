package oracle.dbtools.common.uri;

/**
 * Normalises servlet context paths: one leading slash, no trailing slash, no empty segments; the root is
 * {@code /}.
 */
public final class ContextPaths {
    private static final ContextPaths INSTANCE = new ContextPaths();

    private ContextPaths() {
    }

    public static ContextPaths instance() {
        return INSTANCE;
    }

    public String contextPath(final String path) {
        final StringBuilder normalized = new StringBuilder();
        if (path != null) {
            for (String segment : path.trim().split("/")) {
                if (!segment.isEmpty()) {
                    normalized.append('/').append(segment);
                }
            }
        }
        return normalized.length() == 0 ? "/" : normalized.toString();
    }
}
