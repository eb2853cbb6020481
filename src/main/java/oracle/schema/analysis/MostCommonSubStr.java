package oracle.schema.analysis;

import java.util.HashMap;

/**
 * Finds the prefix, ending at a "." or "_", that most of the given names start with.
 */
public class MostCommonSubStr {
    private final String[] names;

    public MostCommonSubStr(String[] names) {
        this.names = names;
    }

    /** The prefix shared by the most names (at least two; the longer one on a tie), or "" */
    public String getMostCommonPrefix() {
        HashMap<String, Integer> counts = new HashMap<>();
        for (String name : names) {
            if (name == null) {
                continue;
            }
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) == '.' || name.charAt(i) == '_') {
                    counts.merge(name.substring(0, i + 1), 1, Integer::sum);
                }
            }
        }
        String best = "";
        int bestCount = 1;
        for (String prefix : counts.keySet()) {
            int count = counts.get(prefix);
            if (count > bestCount || (count == bestCount && count > 1 && prefix.length() > best.length())) {
                best = prefix;
                bestCount = count;
            }
        }
        return best;
    }
}
