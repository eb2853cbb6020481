package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * What a mapped schema is enabled for: REST services ({@link #ORDS}), an {@link #APEX} workspace, or both.
 */
public enum SchemaType implements MaybeInjectable {
    UNKNOWN, ORDS, APEX, ORDS_AND_APEX;

    /**
     * The type named by the text; "BOTH" is ORDS_AND_APEX, anything else unknown.
     */
    public static SchemaType value(String text) {
        if (text == null) {
            return UNKNOWN;
        }
        final String upper = text.trim().toUpperCase();
        if ("BOTH".equals(upper)) {
            return ORDS_AND_APEX;
        }
        for (SchemaType type : values()) {
            if (type.name().equals(upper)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean requiresCryptoKeys() {
        return this != UNKNOWN;
    }

    /**
     * {@link #ORDS} schemas keep their keys in their mapping row.
     */
    public boolean hasOwnCryptoKeys() {
        return this == ORDS || this == ORDS_AND_APEX;
    }

    public boolean hasTenantIdentifier() {
        return this == APEX || this == ORDS_AND_APEX;
    }

    public boolean hasPLSQLGateway() {
        return this == APEX || this == ORDS_AND_APEX;
    }

    @Override
    public boolean injectsConnection() {
        return this != UNKNOWN;
    }

    @Override
    public TypeQualifier<Connection> injectionConstraints() {
        return NamedConnections.NAMED_DEFAULT_CONSTRAINT;
    }
}
