package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.stmt.jdbc.BindableStatement;
import oracle.dbtools.raptor.query.Bind;

/**
 * Finds <code>:name</code> binds outside quoted text, quoted identifiers and comments; the PL/SQL assignment
 * <code>:=</code> is no bind.
 */
public class BindExtractorImpl implements BindExtractor {
    @Override
    public List<Bind> getBinds(String source) {
        final Set<String> names = new LinkedHashSet<>();
        if (source != null) {
            BindableStatement.positional(source, names);
        }
        final List<Bind> binds = new ArrayList<>();
        for (String name : names) {
            binds.add(new Bind(name, null, null));
        }
        return binds;
    }
}
