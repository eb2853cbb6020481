/*
 * Holds a parsed route as an immutable token list and matches paths against it. On the first match
 * call the tokens are compiled into one regular expression, which is then cached. The values of
 * capturing groups are assigned to parameter names in token order. Equality and hashing use the
 * pattern text as written. Builder copies the tokens, so a modified route never changes the
 * original.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A route: a path pattern split into {@link PathToken}s. Built by {@link RoutePatterns#routePattern(String)}.
 */
public class RoutePattern {
    public enum ParameterModifier {
        NONE, OPTIONAL
    }

    private final List<PathToken> tokens;
    /**
     * Built from the tokens on first use and reused afterwards; the tokens never change, so the
     * cached regex stays valid.
     */
    private Pattern regex;

    RoutePattern(final List<PathToken> tokens) {
        this.tokens = Collections.unmodifiableList(new ArrayList<>(tokens));
    }

    public List<PathToken> tokens() {
        return tokens;
    }

    public Builder modify() {
        return new Builder(tokens);
    }

    /**
     * @param path A path.
     * @return The parameter values if <em>path</em> matches this route, else null.
     */
    public Map<String, String> match(final String path) {
        if (regex == null) {
            final StringBuilder b = new StringBuilder();
            for (final PathToken token : tokens) {
                switch (token.type()) {
                case PARAMETER:
                    // An optional parameter may capture an empty segment: "emp/:id?" matches
                    // "emp/" with id = "", but it does not match "emp".
                    b.append(token.modifier() == ParameterModifier.OPTIONAL ? "([^/]*)" : "([^/]+)");
                    break;
                case COMPOUND_PARAMETER:
                    // A compound parameter needs one comma-separated group per name: ":a,:b"
                    // becomes ([^/,]+),([^/,]+), so "1,2" gives a=1 and b=2.
                    for (int i = 0; i < ((List<String>) token.names()).size(); ++i) {
                        b.append(i == 0 ? "([^/,]+)" : ",([^/,]+)");
                    }
                    break;
                case GLOB:
                    b.append("(.*)");
                    break;
                default:
                    // Separators and literals are quoted, so a URI template's single literal token
                    // only matches its own text.
                    b.append(Pattern.quote(token.toString()));
                }
            }
            regex = Pattern.compile(b.toString());
        }
        final Matcher m = regex.matcher(path);
        // The whole path must match, not just a prefix: "emp/:id" rejects "emp/7/x".
        if (!m.matches()) {
            return null;
        }
        final Map<String, String> values = new LinkedHashMap<>();
        // Groups are numbered in the same token order used to build the regex, so the n-th name
        // gets group n; for "emp/:id/:rest*" and "emp/7/a/b" the result is id=7 and rest=a/b.
        int group = 1;
        for (final PathToken token : tokens) {
            for (final String name : token.type() == PathToken.Type.PARAMETER || token.type() == PathToken.Type.GLOB
                || token.type() == PathToken.Type.COMPOUND_PARAMETER ? token.names() : Collections.<String>emptyList()) {
                values.put(name, m.group(group++));
            }
        }
        return values;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (final PathToken token : tokens) {
            b.append(token);
        }
        return b.toString();
    }

    @Override
    public boolean equals(final Object other) {
        // Matching on the class keeps a URITemplatePattern from equaling a plain route with the
        // same text.
        return other instanceof RoutePattern && other.getClass() == getClass() && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Changes a copy of a route: drops its last token, appends parameter segments.
     */
    public static final class Builder {
        private final List<PathToken> tokens;

        Builder(final List<PathToken> tokens) {
            this.tokens = new ArrayList<>(tokens);
        }

        /** Drops the last token. */
        public Builder pop() {
            // Popping an empty route is a no-op rather than an error.
            if (!tokens.isEmpty()) {
                tokens.remove(tokens.size() - 1);
            }
            return this;
        }

        /** Appends a segment holding the parameter <em>name</em>. */
        public Builder parameter(final String name) {
            return append(new PathToken(PathToken.Type.PARAMETER, ":" + name, List.of(name), ParameterModifier.NONE));
        }

        /**
         * Appends a segment holding the compound parameter of <em>names</em> (<em>name</em> is unused: a compound
         * parameter is named by its parts).
         */
        public Builder parameter(final String name, final List<String> names) {
            // A single name is written as a plain parameter, so ["id"] yields ":id", not a
            // compound token.
            if (names.size() == 1) {
                return parameter(names.get(0));
            }
            return append(new PathToken(PathToken.Type.COMPOUND_PARAMETER, ":" + String.join(",:", names), names,
                ParameterModifier.NONE));
        }

        private Builder append(final PathToken token) {
            // A separator goes in only between a non-separator and the new token: "emp" plus
            // parameter("id") gives "emp/:id", while "emp/:id" popped to "emp/" and given
            // parameter("x") gives "emp/:x".
            if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).type() != PathToken.Type.SEPARATOR) {
                tokens.add(RoutePatterns.SEPARATOR);
            }
            tokens.add(token);
            return this;
        }

        public RoutePattern build() {
            return new RoutePattern(tokens);
        }
    }
}
