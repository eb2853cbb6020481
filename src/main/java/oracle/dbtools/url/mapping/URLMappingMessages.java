package oracle.dbtools.url.mapping;

/**
 * The message bundle of URL mapping: {@code URLMappingMessages.properties} beside this class.
 */
public final class URLMappingMessages {
    private URLMappingMessages() {
    }
}
