package oracle.dbtools.http.routes;

import java.util.Collections;
import java.util.List;

/**
 * One token of a {@link RoutePattern}: a path separator, literal text, a parameter (<code>:id</code>, optional as
 * <code>:id?</code>), a compound parameter (<code>:a,:b</code>) or a glob (<code>:rest*</code>).
 */
public final class PathToken {
    public enum Type {
        SEPARATOR, LITERAL, PARAMETER, COMPOUND_PARAMETER, GLOB
    }

    private final Type type;
    private final String text;
    private final List<String> names;
    private final RoutePattern.ParameterModifier modifier;

    PathToken(final Type type, final String text, final List<String> names, final RoutePattern.ParameterModifier modifier) {
        this.type = type;
        this.text = text;
        this.names = Collections.unmodifiableList(names);
        this.modifier = modifier;
    }

    public Type type() {
        return type;
    }

    /**
     * @return The name of a parameter or glob, else null.
     */
    public String name() {
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * @return The names of a compound parameter (a parameter's or glob's one name).
     */
    public Iterable<String> names() {
        return names;
    }

    public RoutePattern.ParameterModifier modifier() {
        return modifier;
    }

    /**
     * @return The token as written in a pattern.
     */
    @Override
    public String toString() {
        return text;
    }
}
