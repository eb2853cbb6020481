package oracle.dbtools.rest.resource.generator;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A parameter a resource generator binds: its bind name, the name it is known by in the request or response
 * (aliasing), where its value comes from or goes to (kind), its access and its type.
 */
public interface ResourceGeneratorParameter extends ResourceParameter {
    String name();

    String aliasing();

    Kind kind();

    ParameterAccess access();

    /** A {@link Class} or a {@link oracle.dbtools.raptor.datatypes.DataType}. */
    Object type();

    /**
     * Where a parameter's value is found or put.
     */
    enum Kind {
        /** A parameter of the route pattern or the query string. */
        URI,
        /** A request or response header. */
        HEADER,
        /** A value of the response. */
        RESPONSE;

        /**
         * The kind named by <em>text</em> (case ignored); {@link #URI} when it is null or empty.
         */
        public static Kind value(final String text) {
            return text == null || text.isEmpty() ? URI : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }

        /**
         * The Java type of a metadata parameter type name (<code>STRING</code> when none).
         *
         * @throws IllegalArgumentException when the name is not one of the metadata's own type names
         */
        public static Class<?> databaseType(final String name) {
            switch (name == null ? "STRING" : name.trim().toUpperCase(Locale.ROOT)) {
                case "STRING":
                    return String.class;
                case "INT":
                    return Integer.class;
                case "LONG":
                    return Long.class;
                case "DOUBLE":
                    return Double.class;
                case "BOOLEAN":
                    return Boolean.class;
                case "TIMESTAMP":
                    return Timestamp.class;
                case "RESULTSET":
                    return ResultSet.class;
                default:
                    throw new IllegalArgumentException(name);
            }
        }

        /**
         * The name the metadata schema keeps for a type named in <em>system</em>.
         */
        public static String databaseTypeName(final String name, final TypeSystem system) {
            return name == null ? null : name.trim().toUpperCase(Locale.ROOT);
        }
    }
}
