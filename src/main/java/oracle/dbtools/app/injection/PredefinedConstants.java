/*
 * Builds, once when the class loads, a map from the names TRUE, FALSE and NULL to resolved symbols
 * with an empty Dotted path. TRUE and FALSE are BOOLEAN scalars, and NULL gets the safe NUMBER
 * type.
 */
package oracle.dbtools.app.injection;

import java.util.HashMap;
import java.util.Map;

/** The predefined PL/SQL constants, which resolve before any package is looked at. */
class PredefinedConstants {
    static final Map<String, SymbolTable.ResolvedSymbol> constants = new HashMap<>();

    static {
        for (String name : new String[] {"TRUE", "FALSE"}) {
            constants.put(name, new SymbolTable.ResolvedSymbol(new Dotted(),
                    new Symbol(null, name, new PlsqlType.Scalar(PlsqlType.ScalarType.BOOLEAN), null, null)));
        }
        constants.put("NULL", new SymbolTable.ResolvedSymbol(new Dotted(), new Symbol(null, "NULL", PlsqlType.safeType(), null, null)));
    }

    private PredefinedConstants() {
    }
}
