/*
 * Carries the call metadata of one database program as immutable values. builder() returns a
 * CallableBuilder whose own setters and inherited base-metadata setters gather the fields, and
 * build() hands that builder to the constructor, which copies everything at once. Arguments are
 * made separately through argumentBuilder() and appended one by one with argument(), so their list
 * keeps the order they were added.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;

public final class JDBCCallableGeneratorMetadataImpl extends ResourceGeneratorMetadataImpl
		implements JDBCCallableGeneratorMetadata {
	private final String objectName;
	private final String objectCall;
	private final String aliasing;
	private final JDBCObjectType objectType;
	private final List<Argument> arguments;

	private JDBCCallableGeneratorMetadataImpl(final CallableBuilder b) {
		// The superclass takes its own fields from the same builder, which is why CallableBuilder
		// extends ResourceGeneratorMetadataImpl.Impl.
		super(b);
		objectName = b.objectName;
		objectCall = b.objectCall;
		aliasing = b.aliasing;
		objectType = b.objectType;
		// An unmodifiable copy; a null argument makes it throw NullPointerException.
		arguments = List.copyOf(b.arguments);
	}

	public static JDBCCallableGeneratorMetadata.Builder builder() {
		return new CallableBuilder();
	}

	public static Argument.Builder argumentBuilder() {
		return new Argument.Builder() {
			private String name;
			// An argument whose mode is never set is IN.
			private BindingMode access = BindingMode.IN;
			// Both type setters write this one field, so the last call wins, whether it passed a
			// Class or a DataType.
			private Object type;

			@Override
			public Argument.Builder name(final String name) {
				this.name = name;
				return this;
			}

			@Override
			public Argument.Builder access(final BindingMode access) {
				this.access = access;
				return this;
			}

			@Override
			public Argument.Builder type(final Class<?> type) {
				this.type = type;
				return this;
			}

			@Override
			public Argument.Builder type(final DataType type) {
				this.type = type;
				return this;
			}

			@Override
			public Argument build() {
				// Builds from the current values on each call, so one builder can make several
				// arguments that differ in a field.
				return new ArgumentImpl(name, access, type);
			}
		};
	}

	/**
	 * As a record, two arguments with equal name, mode and type are equal.
	 */
	private record ArgumentImpl(String name, BindingMode access, Object type) implements Argument {
	}

	@Override
	public String objectName() {
		return objectName;
	}

	@Override
	public String objectCall() {
		return objectCall;
	}

	@Override
	public String aliasing() {
		return aliasing;
	}

	@Override
	public JDBCObjectType objectType() {
		return objectType;
	}

	@Override
	public List<Argument> arguments() {
		return arguments;
	}

	private static final class CallableBuilder extends ResourceGeneratorMetadataImpl.Impl
			implements JDBCCallableGeneratorMetadata.Builder {
		private String objectName;
		private String objectCall;
		private String aliasing;
		private JDBCObjectType objectType;
		private final List<Argument> arguments = new ArrayList<>();

		@Override
		public JDBCCallableGeneratorMetadata.Builder objectName(final String objectName) {
			this.objectName = objectName;
			return this;
		}

		@Override
		public JDBCCallableGeneratorMetadata.Builder objectCall(final String objectCall) {
			this.objectCall = objectCall;
			return this;
		}

		@Override
		public JDBCCallableGeneratorMetadata.Builder aliasing(final String aliasing) {
			this.aliasing = aliasing;
			return this;
		}

		@Override
		public JDBCCallableGeneratorMetadata.Builder objectType(final JDBCObjectType objectType) {
			this.objectType = objectType;
			return this;
		}

		@Override
		public JDBCCallableGeneratorMetadata.Builder argument(final Argument argument) {
			// Duplicates are kept; nothing here checks argument names.
			arguments.add(argument);
			return this;
		}

		@Override
		public JDBCCallableGeneratorMetadata build() {
			return new JDBCCallableGeneratorMetadataImpl(this);
		}
	}
}
