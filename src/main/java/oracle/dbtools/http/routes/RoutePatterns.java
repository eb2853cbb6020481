/*
 * Splits a route string at slashes into separator tokens and segment tokens, then classifies each
 * segment by its syntax. Any string containing a brace is kept whole as a single literal token
 * inside a URITemplatePattern.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Parses route patterns: segments separated by <code>/</code>, each literal text, <code>:name</code>,
 * <code>:name?</code> (optional), <code>:a,:b</code> (compound) or <code>:name*</code> (the rest of the path). A
 * pattern holding <code>{</code> is a URI template.
 */
@Provides
public class RoutePatterns {
    /**
     * Shared by parsing and by Builder.append; it is immutable, so one instance can sit in many
     * routes.
     */
    static final PathToken SEPARATOR = new PathToken(PathToken.Type.SEPARATOR, "/", Collections.emptyList(),
        RoutePattern.ParameterModifier.NONE);

    public RoutePattern routePattern(final String pattern) {
        final List<PathToken> tokens = new ArrayList<>();
        if (pattern.indexOf('{') >= 0) {
            tokens.add(new PathToken(PathToken.Type.LITERAL, pattern, Collections.emptyList(), RoutePattern.ParameterModifier.NONE));
            return new URITemplatePattern(tokens);
        }
        int at = 0;
        // "/emp/:id" yields separator, emp, separator, :id. Empty segments are skipped but their
        // slashes are kept, so "emp/" ends in a separator and "a//b" keeps two separators.
        while (at <= pattern.length()) {
            int slash = pattern.indexOf('/', at);
            final String segment = pattern.substring(at, slash < 0 ? pattern.length() : slash);
            if (!segment.isEmpty()) {
                tokens.add(token(segment));
            }
            if (slash < 0) {
                break;
            }
            tokens.add(SEPARATOR);
            at = slash + 1;
        }
        return new RoutePattern(tokens);
    }

    private static PathToken token(final String segment) {
        if (!segment.startsWith(":")) {
            return new PathToken(PathToken.Type.LITERAL, segment, Collections.emptyList(), RoutePattern.ParameterModifier.NONE);
        }
        // The optional mark is stripped first, so ":rest*?" is an optional glob named rest.
        final boolean optional = segment.endsWith("?");
        final String body = optional ? segment.substring(1, segment.length() - 1) : segment.substring(1);
        final RoutePattern.ParameterModifier modifier = optional ? RoutePattern.ParameterModifier.OPTIONAL
            : RoutePattern.ParameterModifier.NONE;
        // The glob check comes before the comma check, so ":a,b*" is a glob named "a,b".
        if (body.endsWith("*")) {
            return new PathToken(PathToken.Type.GLOB, segment, List.of(body.substring(0, body.length() - 1)), modifier);
        }
        if (body.contains(",")) {
            final List<String> names = new ArrayList<>();
            for (final String name : Arrays.asList(body.split(","))) {
                // The colons on later names are optional, so ":a,:b" and ":a,b" both give the
                // names a and b.
                names.add(name.startsWith(":") ? name.substring(1) : name);
            }
            return new PathToken(PathToken.Type.COMPOUND_PARAMETER, segment, names, modifier);
        }
        return new PathToken(PathToken.Type.PARAMETER, segment, List.of(body), modifier);
    }
}
