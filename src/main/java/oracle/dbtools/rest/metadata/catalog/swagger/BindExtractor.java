package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.List;

import oracle.dbtools.raptor.query.Bind;

/**
 * Finds the bind variables of SQL or PL/SQL text.
 */
public interface BindExtractor {
    /** The <code>:name</code> binds of <em>source</em>, each name once, in the order they first appear. */
    List<Bind> getBinds(String source);
}
