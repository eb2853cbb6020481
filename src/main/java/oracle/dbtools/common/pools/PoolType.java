package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The kinds of pool: the legacy kinds of the one-pool-per-user layout, and LOCAL, a pool of the
 * configuration folder.
 */
public enum PoolType implements MaybeInjectable {
    PLSQL, ORDS_PUBLIC_USER, APEX_REST_PUBLIC_USER, APEX_LISTENER, LOCAL;

    public boolean isLegacy() {
        return this != LOCAL;
    }

    /**
     * Only a pool without a legacy role hands its own connection to the request.
     */
    @Override
    public boolean injectsConnection() {
        return this == LOCAL;
    }

    @Override
    public TypeQualifier<Connection> injectionConstraints() {
        return NamedConnections.NAMED_DEFAULT_CONSTRAINT;
    }
}
