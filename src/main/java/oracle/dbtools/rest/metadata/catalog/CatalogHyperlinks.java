package oracle.dbtools.rest.metadata.catalog;

/**
 * The locations of the catalogs' entries, relative to the schema base. Paths of services start with
 * <code>/</code>; the metadata of an object's item is its collection's path followed by <code>item</code>.
 */
public class CatalogHyperlinks {
    private static final String METADATA_CATALOG = "metadata-catalog/";
    private static final String OPEN_API_CATALOG = "open-api-catalog/";
    private static final String ITEM = "item";

    public String metadataCatalog() {
        return METADATA_CATALOG;
    }

    /**
     * @param path A service's path.
     * @param isItem Whether the entry describes the items of an object's collection.
     */
    public String metadataCatalog(final String path, final boolean isItem) {
        return METADATA_CATALOG + relative(path) + (isItem ? ITEM : "");
    }

    public String openApiCatalog(final String basePath) {
        return OPEN_API_CATALOG + relative(basePath);
    }

    /**
     * @return The location of the service itself.
     */
    public String describes(final String path) {
        return relative(path);
    }

    /**
     * @return The path of the collection whose items <em>path</em> describes, or null if it is not an item's.
     */
    public String isItemMetadata(final String path) {
        return path.endsWith("/" + ITEM) ? path.substring(0, path.length() - ITEM.length()) : null;
    }

    private static String relative(final String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
