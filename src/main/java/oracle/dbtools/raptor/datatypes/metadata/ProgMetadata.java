package oracle.dbtools.raptor.datatypes.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored program (a procedure or function, standalone or in a package) and its signatures by overload (null
 * for a program that is not overloaded).
 */
public final class ProgMetadata {
    /** A program by owner, package (null when standalone) and name. */
    public record ProgIdentifier(String owner, String packageName, String name) {
    }

    private final Map<Integer, SigMetadata> signatures = new LinkedHashMap<>();

    SigMetadata signature(final Integer overload) {
        return signatures.computeIfAbsent(overload, o -> new SigMetadata());
    }

    /**
     * @return The signature of the overload, the first signature when <em>overload</em> is null.
     */
    public SigMetadata getSignature(final Integer overload) {
        return overload == null ? signatures.values().iterator().next() : signatures.get(overload);
    }
}
