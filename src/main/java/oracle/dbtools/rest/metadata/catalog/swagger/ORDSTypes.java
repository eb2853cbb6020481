package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.Locale;
import java.util.Set;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * The parameter types of resource handlers. The simple ones are the metadata's own (<code>STRING</code>,
 * <code>INT</code>, ...) and are written inline; database types are complex: each is written once as a definition,
 * under a logical name (<code>CURSOR</code>, <code>DTYPE_CLOB</code>, ...), but for those left out of the document
 * (<code>DTYPE_EXCLUDED_...</code>).
 */
public class ORDSTypes {
    private static final Set<String> SIMPLE = Set.of("STRING", "INT", "LONG", "DOUBLE", "BOOLEAN", "TIMESTAMP");
    private static final String EXCLUDED = "DTYPE_EXCLUDED_";
    private static final String TIMESTAMP_PATTERN = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?$";

    public boolean isSimpleType(Parameter param) {
        return param.paramType == null || SIMPLE.contains(param.paramType.toUpperCase(Locale.ROOT));
    }

    /** The pattern a value of a simple type follows, null when it has none beyond its OpenAPI type. */
    public String getSimpleTypePattern(String type) {
        return "TIMESTAMP".equalsIgnoreCase(type) ? TIMESTAMP_PATTERN : null;
    }

    public boolean isExcludedComplexType(Parameter param) {
        return param.paramType != null && isExcludedComplexType(param.paramType);
    }

    public boolean isExcludedComplexType(String type) {
        return normalizeComplexType(type).startsWith(EXCLUDED);
    }

    /**
     * The logical name of a database type: upper case, without its length or precision, spaces as underscores;
     * LOBs, cursors and spatial types by their kind.
     */
    public String normalizeComplexType(String type) {
        final String name = type.toUpperCase(Locale.ROOT).replaceAll("\\(.*?\\)", "").trim().replaceAll("\\s+", "_");
        switch (name) {
            case "CLOB":
            case "NCLOB":
                return "DTYPE_CLOB";
            case "BLOB":
            case "BFILE":
                return "DTYPE_BLOB";
            case "RESULTSET":
            case "SYS_REFCURSOR":
            case "REF_CURSOR":
                return "CURSOR";
            default:
                return name.endsWith("SDO_GEOMETRY") ? EXCLUDED + "GEOMETRY" : name;
        }
    }

    /** Writes the schema of a complex type, given by its logical name. */
    public void handleComplexOutType(JSONWriter json, String type) {
        json.startObject();
        switch (type) {
            case "NUMBER":
            case "FLOAT":
            case "BINARY_FLOAT":
            case "BINARY_DOUBLE":
                json.property("type", "number");
                break;
            case "INTEGER":
            case "PLS_INTEGER":
                json.property("type", "integer");
                break;
            case "CURSOR":
                json.property("type", "array");
                json.propertyName("items");
                json.startObject();
                json.property("type", "object");
                json.endObject();
                break;
            case "DTYPE_BLOB":
                json.property("type", "string");
                json.property("format", "binary");
                break;
            default:
                json.property("type", "string");
                if (type.equals("DATE") || type.startsWith("TIMESTAMP")) {
                    json.property("format", "date-time");
                }
        }
        json.endObject();
    }
}
