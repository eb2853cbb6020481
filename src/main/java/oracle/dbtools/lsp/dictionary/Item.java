package oracle.dbtools.lsp.dictionary;

import java.util.Arrays;
import java.util.List;

/** An object of the database dictionary. */
public class Item {
    static final List<String> firstClass = Arrays.asList("TABLE", "VIEW", "INDEX", "SEQUENCE", "SYNONYM",
            "PROCEDURE", "FUNCTION", "PACKAGE", "PACKAGE BODY", "TRIGGER", "TYPE", "TYPE BODY");

    public final String name;
    public final String type;
    public final String owner;

    public Item(String name, String type, String owner) {
        this.name = name;
        this.type = type;
        this.owner = owner;
    }

    /** Whether the type has no folder of its own among the dictionary's folders. */
    public boolean secondClassCitizen() {
        return !firstClass.contains(type);
    }

    /** The type's folder name: "Package Bodies", "Indexes", "Tables"... */
    public String pluralType() {
        StringBuilder b = new StringBuilder();
        for (String word : type.toLowerCase().split(" "))
            b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        String s = b.toString();
        if (s.endsWith("y"))
            return s.substring(0, s.length() - 1) + "ies";
        if (s.endsWith("x") || s.endsWith("s"))
            return s + "es";
        return s + "s";
    }

    @Override
    public String toString() {
        return owner + "." + name + " " + type;
    }
}
