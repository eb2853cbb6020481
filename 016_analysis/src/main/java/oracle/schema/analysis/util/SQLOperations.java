package oracle.schema.analysis.util;

public class SQLOperations {

    /** Quotes an identifier the way the database reports quoted names; "" stays "" */
    public static String addDoubleQuoteForOracle(String name) {
        if (name == null || name.isEmpty() || (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))) {
            return name;
        }
        return "\"" + name + "\"";
    }
}
