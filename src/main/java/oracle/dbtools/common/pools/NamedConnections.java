/*
 * Defines the named qualifiers that tell injected connections apart; PoolType and SchemaType both
 * report NAMED_DEFAULT_CONSTRAINT as their injection constraint.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The names under which a request's connections are injected.
 */
public final class NamedConnections {
    private NamedConnections() {
    }

    public static final TypeQualifier<Connection> NAMED_DEFAULT_CONSTRAINT = TypeQualifier.named(Connection.class, "ords");
    public static final TypeQualifier<Connection> NAMED_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "admin");
    public static final TypeQualifier<Connection> NAMED_CDB_ADMIN_CONSTRAINT = TypeQualifier.named(Connection.class, "cdb_admin");
    public static final TypeQualifier<Connection> NAMED_PLSQL_CONSTRAINT = TypeQualifier.named(Connection.class, "plsql");
    /**
     * Unlike the others, this qualifies a SchemaIdentifier rather than a Connection, so it names
     * an injected schema, not a connection.
     */
    public static final TypeQualifier<SchemaIdentifier> NAMED_APEX_WORKSPACE_ID_CONSTRAINT = TypeQualifier.named(SchemaIdentifier.class, "apex.workspace.id");
}
