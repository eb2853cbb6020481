package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.List;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * What a generator needs to call a REST-enabled procedure, function or package program: the object, the program
 * in it, and the arguments of its signature.
 */
public interface JDBCCallableGeneratorMetadata extends ResourceGeneratorMetadata {
	String objectName();

	/** The program in the package {@link #objectName()}, null for a standalone program. */
	String objectCall();

	String aliasing();

	JDBCObjectType objectType();

	List<Argument> arguments();

	/** An argument: its name (<code>~RET</code> for a function's value), mode and type. */
	interface Argument {
		String name();

		BindingMode access();

		/** A {@link Class} or a {@link DataType}. */
		Object type();

		interface Builder {
			Builder name(String name);

			Builder access(BindingMode access);

			Builder type(Class<?> type);

			Builder type(DataType type);

			Argument build();
		}
	}

	interface Builder extends ResourceGeneratorMetadata.Builder {
		Builder objectName(String objectName);

		Builder objectCall(String objectCall);

		Builder aliasing(String aliasing);

		Builder objectType(JDBCObjectType objectType);

		Builder argument(Argument argument);

		@Override
		JDBCCallableGeneratorMetadata build();
	}
}
