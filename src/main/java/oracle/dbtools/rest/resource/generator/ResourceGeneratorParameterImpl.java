/*
 * Describes one bound parameter of a resource generator as an immutable value that can only be
 * made through its nested Builder, which starts from defaults so callers set just what differs: a
 * URI parameter, bound IN, of type String, known in the request by its own name.
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;

public final class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter {
    private final String name;
    private final String aliasing;
    private final Kind kind;
    private final ParameterAccess access;
    private final Object type;

    private ResourceGeneratorParameterImpl(final Builder b) {
        name = b.name;
        // An unset aliasing falls back to the bind name, so a parameter built with only name("id")
        // is read from the request as id.
        aliasing = b.aliasing == null ? b.name : b.aliasing;
        kind = b.kind;
        access = b.access;
        type = b.type;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String aliasing() {
        return aliasing;
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public ParameterAccess access() {
        return access;
    }

    @Override
    public Object type() {
        return type;
    }

    public static final class Builder {
        private String name;
        private String aliasing;
        private Kind kind = Kind.URI;
        private ParameterAccess access = ParameterAccess.IN;
        private Object type = String.class;

        private Builder() {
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

        /**
         * These two overloads are the only type setters, so type() holds either a Class or a
         * DataType; ResourceGenerators registers a DataType as String.
         */
        public Builder type(final Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder type(final DataType type) {
            this.type = type;
            return this;
        }

        /**
         * Can be called repeatedly; each call copies the builder's current fields into a new
         * parameter.
         */
        public ResourceGeneratorParameter build() {
            return new ResourceGeneratorParameterImpl(this);
        }
    }
}
