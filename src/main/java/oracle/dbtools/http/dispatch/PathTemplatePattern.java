/*
 * Compiles a PathTemplate's text into a regular expression once, at construction, then matches
 * paths against it and returns the captured parameter values. While compiling it counts literal
 * characters and collects parameter names. Callers can rank templates by these counts: more
 * literal text first, then fewer parameters. allows checks the request method against the
 * template's method list, apart from the path.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;

/**
 * A compiled {@link PathTemplate}: literal text, {@code :name} for one segment, {@code :name*} for
 * the rest of the path (which may be empty).
 */
final class PathTemplatePattern {
    /**
     * Names start with a letter or underscore; an optional trailing asterisk, captured as group 2,
     * marks a rest-of-path parameter.
     */
    private static final Pattern PARAMETER = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)(\\*?)");

    private final PathTemplate template;
    private final Pattern regex;
    private final List<String> names = new ArrayList<>();
    private final int literals;

    PathTemplatePattern(PathTemplate template) {
        this.template = template;
        final String text = template.value();
        final StringBuilder b = new StringBuilder();
        final Matcher m = PARAMETER.matcher(text);
        int at = 0;
        int literalLength = 0;
        // Example: for "/items/:id/files/:rest*" the literals "/items/" and "/files/" are quoted,
        // id becomes ([^/]+) and rest becomes (.*). That gives 14 literal characters and two
        // names.
        while (m.find()) {
            // Quoting makes metacharacters in literal text, such as a dot or plus, match only
            // themselves.
            b.append(Pattern.quote(text.substring(at, m.start())));
            literalLength += m.start() - at;
            names.add(m.group(1));
            b.append(m.group(2).isEmpty() ? "([^/]+)" : "(.*)");
            at = m.end();
        }
        b.append(Pattern.quote(text.substring(at)));
        // Counts the text after the last parameter, or the whole text when there are no
        // parameters.
        this.literals = literalLength + text.length() - at;
        this.regex = Pattern.compile(b.toString());
    }

    PathTemplate template() {
        return template;
    }

    /**
     * The longer the literal text, the more specific the template.
     */
    int specificity() {
        return literals;
    }

    /**
     * The number of parameters: of templates with as much literal text, the one with fewer is more specific.
     */
    int parameters() {
        return names.size();
    }

    boolean allows(String method) {
        final String[] methods = template.methods();
        // A template that lists no methods allows every method.
        if (methods.length == 0) {
            return true;
        }
        for (String allowed : methods) {
            // Case is ignored, and HEAD is allowed wherever GET is listed.
            if (allowed.equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method) && "GET".equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }

    PathTemplateMatch match(String path) {
        final Matcher m = regex.matcher(path);
        // matches needs the whole path to match, not just a prefix.
        if (!m.matches()) {
            return null;
        }
        final Map<String, List<String>> values = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            // Group i + 1 belongs to the i-th name. A name used twice collects both captures in
            // order, and get returns the first. A rest-of-path capture may be empty.
            values.computeIfAbsent(names.get(i), k -> new ArrayList<>()).add(m.group(i + 1));
        }
        return new Match(template, values);
    }

    /**
     * Serves as both the match result and its own parameter map.
     */
    private static final class Match implements PathTemplateMatch, MultiMap<String, String> {
        private final PathTemplate template;
        private final Map<String, List<String>> values;

        Match(PathTemplate template, Map<String, List<String>> values) {
            this.template = template;
            this.values = values;
        }

        @Override
        public String name() {
            return template.name();
        }

        @Override
        public String pattern() {
            return template.value();
        }

        @Override
        public MultiMap<String, String> parameters() {
            return this;
        }

        @Override
        public String get(String key) {
            final List<String> list = values.get(key);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        @Override
        public List<String> values(String key) {
            final List<String> list = values.get(key);
            return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
        }

        @Override
        public Set<String> keySet() {
            return Collections.unmodifiableSet(values.keySet());
        }

        @Override
        public String toString() {
            return template.value() + " " + values;
        }
    }
}
