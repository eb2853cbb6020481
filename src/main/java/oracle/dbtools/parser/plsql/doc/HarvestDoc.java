package oracle.dbtools.parser.plsql.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics harvested from the SQL documentation to weigh completion suggestions.
 * No documentation is harvested in this build, so both tables are empty and suggestions keep their
 * own weights.
 */
public class HarvestDoc {
    private static final Map<Long, Integer> frequencies = new HashMap<Long, Integer>();
    private static final Map<Integer, DocURL> railroads = new HashMap<Integer, DocURL>();

    /** How often symbol x follows in rules of head y, keyed by Service.lPair(x, y). */
    public static Map<Long, Integer> getFrequencies() {
        return frequencies;
    }

    /** The documentation page of each grammar symbol. */
    public static Map<Integer, DocURL> getRailroads() {
        return railroads;
    }
}
