/*
 * Immutable value for one handler parameter, which the reader builds through a Builder that only
 * this package can construct. name holds the bind variable and aliasing the external name. kind,
 * access and typeSystem start as URI, IN and DATABASE, so a parameter built without setting them
 * gets those values. The reader sets every field explicitly, taking the type from
 * Kind.databaseTypeName.
 */
package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter.Kind;
import oracle.dbtools.rest.resource.modules.ResourceParameter;

/**
 * A <code>parameter</code> of a resource handler in a module document.
 */
public final class XMLResourceParameter implements ResourceParameter {
    private final String name;
    private final String aliasing;
    private final Kind kind;
    private final ParameterAccess access;
    /**
     * The type name, given in the system that typeSystem names. The writer emits it as param-type
     * and leaves it out when it is null.
     */
    private final String type;
    private final TypeSystem typeSystem;

    private XMLResourceParameter(final Builder b) {
        name = b.name;
        aliasing = b.aliasing;
        kind = b.kind;
        access = b.access;
        type = b.type;
        typeSystem = b.typeSystem;
    }

    /** The bind variable name. */
    public String name() {
        return name;
    }

    /** The name in the request or response. */
    public String aliasing() {
        return aliasing;
    }

    public Kind kind() {
        return kind;
    }

    public ParameterAccess access() {
        return access;
    }

    public String type() {
        return type;
    }

    public TypeSystem typeSystem() {
        return typeSystem;
    }

    public static final class Builder {
        private String name;
        private String aliasing;
        /**
         * These defaults hold only until the matching setter is called; passing null to kind or
         * access replaces them with null.
         */
        private Kind kind = Kind.URI;
        private ParameterAccess access = ParameterAccess.IN;
        private String type;
        private TypeSystem typeSystem = TypeSystem.DATABASE;

        Builder() {
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder aliasing(final String aliasing) {
            this.aliasing = aliasing;
            return this;
        }

        public Builder kind(final Kind kind) {
            this.kind = kind;
            return this;
        }

        public Builder access(final ParameterAccess access) {
            this.access = access;
            return this;
        }

        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        public Builder typeSystem(final TypeSystem typeSystem) {
            this.typeSystem = typeSystem;
            return this;
        }

        public XMLResourceParameter build() {
            return new XMLResourceParameter(this);
        }
    }
}
