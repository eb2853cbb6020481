package oracle.schema.analysis;

import java.util.HashMap;

/**
 * Keeps outline names unique across tables, ignoring case: a name taken by another
 * (table, column) gets a numbered suffix; the same (table, column) keeps its first name.
 */
public class AutoCubeUniqNameManager {
    private final HashMap<String, String> owners = new HashMap<>();
    private final HashMap<String, String> assigned = new HashMap<>();

    public String add(String name, int tableId, int id) {
        String owner = tableId + ":" + id;
        String key = owner + ":" + name;
        String known = assigned.get(key);
        if (known != null) {
            return known;
        }
        String newName = name;
        for (int n = 1; owners.containsKey(newName.toUpperCase()) && !owners.get(newName.toUpperCase()).equals(owner); n++) {
            newName = name + "_" + n;
        }
        owners.put(newName.toUpperCase(), owner);
        assigned.put(key, newName);
        return newName;
    }
}
