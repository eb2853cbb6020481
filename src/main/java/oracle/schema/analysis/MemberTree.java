package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Outline of members under a root: each member keeps its children in the order added.
 */
public class MemberTree {
    private final String root;
    private final LinkedHashMap<String, ArrayList<String>> children = new LinkedHashMap<>();

    public MemberTree(String root) {
        this.root = root;
        children.put(root, new ArrayList<>());
    }

    /** Adds child under parent (once); a parent not yet in the tree is added under the root */
    public void add(String child, String parent) {
        if (!children.containsKey(parent)) {
            add(parent, root);
        }
        if (!children.containsKey(child)) {
            children.put(child, new ArrayList<>());
            children.get(parent).add(child);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, root, 0);
        return sb.toString();
    }

    private void print(StringBuilder sb, String member, int depth) {
        sb.append("  ".repeat(depth)).append(member).append('\n');
        for (String child : children.get(member)) {
            print(sb, child, depth + 1);
        }
    }
}
