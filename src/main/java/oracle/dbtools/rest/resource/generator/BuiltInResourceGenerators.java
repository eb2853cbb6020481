package oracle.dbtools.rest.resource.generator;

/**
 * The source types the product itself serves.
 */
public final class BuiltInResourceGenerators {
    private static final String OBJECT_PREFIX = "object/";

    private BuiltInResourceGenerators() {
    }

    /**
     * @return True for the source types of REST-enabled objects (<code>object/…</code>).
     */
    public static boolean isObjectGenerator(final String sourceType) {
        return sourceType != null && sourceType.startsWith(OBJECT_PREFIX);
    }
}
