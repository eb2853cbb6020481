package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.raptor.query.Bind;

/**
 * Finds <code>:name</code> binds outside quoted text, quoted identifiers and comments; the PL/SQL assignment
 * <code>:=</code> is no bind.
 */
public class BindExtractorImpl implements BindExtractor {
    @Override
    public List<Bind> getBinds(String source) {
        final Set<String> names = new LinkedHashSet<>();
        positional(source, names);
        final List<Bind> binds = new ArrayList<>();
        for (String name : names) {
            binds.add(new Bind(name, null, null));
        }
        return binds;
    }

    /**
     * <em>sql</em> with each bind replaced by <code>?</code>; the bind names are added to <em>names</em>.
     */
    static String positional(String sql, Set<String> names) {
        final StringBuilder out = new StringBuilder(sql == null ? 0 : sql.length());
        final int length = sql == null ? 0 : sql.length();
        int i = 0;
        while (i < length) {
            final char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? length : end + 1;
            } else if (c == '-' && sql.startsWith("--", i)) {
                end = sql.indexOf('\n', i);
                end = end < 0 ? length : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? length : end + 2;
            } else if (c == ':' && i + 1 < length && Character.isLetter(sql.charAt(i + 1))) {
                while (end < length && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    ++end;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
                continue;
            }
            out.append(sql, i, end);
            i = end;
        }
        return out.toString();
    }
}
