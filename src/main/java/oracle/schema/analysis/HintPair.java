package oracle.schema.analysis;

/** A word of a hint list and the hint it gives */
public class HintPair {
    public String name;
    public HintType type;

    public HintPair(String name, HintType type) {
        this.name = name;
        this.type = type;
    }

    public HintPair(String name, String type) {
        this(name, stringToType(type));
    }

    /** "measure", "Dimension", … → the hint type; UNKNOWN for anything else */
    public static HintType stringToType(String type) {
        try {
            return HintType.valueOf(type.trim().toUpperCase());
        } catch (RuntimeException e) {
            return HintType.UNKNOWN;
        }
    }
}
