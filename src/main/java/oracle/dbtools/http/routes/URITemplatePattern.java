package oracle.dbtools.http.routes;

import java.util.List;

/**
 * A route written as a URI template (<code>emp/{id}</code>), kept as one literal token: its parameters are the
 * template's, in the template's own syntax.
 */
public final class URITemplatePattern extends RoutePattern {
    URITemplatePattern(final List<PathToken> tokens) {
        super(tokens);
    }
}
