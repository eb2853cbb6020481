package oracle.dbtools.common.aliasing;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Gives database names the aliases they are shown under: an unquoted (upper case) name in lower case, any other
 * as it is; a clash gets a numeric suffix.
 */
public final class AliasingGenerator {
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

    /** An upper case name to lower case, any other name as it is. */
    public static final UnaryOperator<String> NAME2ALIASING = name -> name.equals(name.toUpperCase(Locale.ROOT))
        ? name.toLowerCase(Locale.ROOT) : name;

    private AliasingGenerator() {
    }

    /**
     * @param aliasing Names an alias.
     * @param names The names (keys) to alias; their values are ignored.
     * @return Each name mapped to a unique alias, in the order of <em>names</em>.
     */
    public Map<String, String> generateAliasings(final UnaryOperator<String> aliasing, final Map<String, String> names) {
        final Map<String, String> aliases = new LinkedHashMap<>();
        final Set<String> used = new HashSet<>();
        for (final String name : names.keySet()) {
            final String alias = aliasing.apply(name);
            String unique = alias;
            for (int i = 1; !used.add(unique); ++i) {
                unique = alias + "_" + i;
            }
            aliases.put(name, unique);
        }
        return aliases;
    }

    /**
     * @return The alias of <em>name</em>, or the name itself if it has none.
     */
    public static String getAlias(final Map<String, String> aliases, final String name) {
        final String alias = aliases.get(name);
        return alias == null ? name : alias;
    }
}
