package oracle.dbtools.common.mime;

/**
 * The media types the services produce.
 */
public enum ContentTypes {
    JSON("application/json"),
    CSV("text/csv"),
    SQL("application/sql"),
    OPEN_API_JSON("application/openapi+json"),
    APEX_XML("application/vnd.oracle.apex+xml"),
    UNKNOWN("application/octet-stream");

    private final String mediaType;

    ContentTypes(String mediaType) {
        this.mediaType = mediaType;
    }

    public String mediaType() {
        return mediaType;
    }

    /** The media type, so the constant can stand where its text is expected. */
    @Override
    public String toString() {
        return mediaType;
    }
}
