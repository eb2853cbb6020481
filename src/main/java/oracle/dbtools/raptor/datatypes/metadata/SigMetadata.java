package oracle.dbtools.raptor.datatypes.metadata;

import java.util.TreeMap;

/**
 * One signature of a program: its arguments by position (0 for a function's return value).
 */
public final class SigMetadata {
    private final TreeMap<Integer, ArgMetadata> arguments = new TreeMap<>();

    void add(final int position, final ArgMetadata argument) {
        arguments.put(position, argument);
    }

    public Integer getMinArgPosition() {
        return arguments.isEmpty() ? null : arguments.firstKey();
    }

    public Integer getMaxArgPosition() {
        return arguments.isEmpty() ? null : arguments.lastKey();
    }

    public ArgMetadata getArgument(final int position) {
        return arguments.get(position);
    }
}
