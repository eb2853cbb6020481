package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A kind of pool or schema that may give the request a connection, and under which name.
 */
public interface MaybeInjectable {
    boolean injectsConnection();

    TypeQualifier<Connection> injectionConstraints();
}
