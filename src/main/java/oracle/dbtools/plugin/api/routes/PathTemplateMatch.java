package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The path template a request was dispatched through, with the values its parameters took.
 */
public interface PathTemplateMatch {
    String name();

    String pattern();

    MultiMap<String, String> parameters();
}
