package oracle.dbtools.rest.metadata.catalog.swagger.model;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * A parameter of a route pattern as an OpenAPI path parameter: a parameter, a glob or a compound parameter (several
 * names in one path segment, separated by commas).
 */
public class SwaggerURIParameter {
    public enum URI_PARAMETER_TYPE {
        PARAMETER, GLOB, COMPOUND
    }

    /** The names a compound parameter stands for, else null. */
    public Iterable<String> names;
    private final String name;
    private final URI_PARAMETER_TYPE type;

    public SwaggerURIParameter(String name, PathToken.Type type, RoutePattern.ParameterModifier modifier) {
        this(name, null, type, modifier);
    }

    public SwaggerURIParameter(String name, Iterable<String> names, PathToken.Type type, RoutePattern.ParameterModifier modifier) {
        this.name = name;
        this.names = names;
        this.type = PathToken.Type.GLOB.equals(type) ? URI_PARAMETER_TYPE.GLOB
            : PathToken.Type.COMPOUND_PARAMETER.equals(type) ? URI_PARAMETER_TYPE.COMPOUND : URI_PARAMETER_TYPE.PARAMETER;
    }

    public String getName() {
        return name;
    }

    public URI_PARAMETER_TYPE getType() {
        return type;
    }

    /**
     * The pattern of the parameter's value: a compound's names are values separated by commas; a glob is the rest
     * of the path; a parameter is one path segment.
     */
    public String getPattern() {
        switch (type) {
            case GLOB:
                return ".*";
            case COMPOUND:
                final StringBuilder pattern = new StringBuilder("^");
                for (String n : names) {
                    pattern.append(pattern.length() > 1 ? "," : "").append("[^/,]+");
                }
                return pattern.append('$').toString();
            default:
                return null;
        }
    }
}
