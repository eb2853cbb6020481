package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.List;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * What a generator needs to serve a REST-enabled table or view: its name, alias, kind, columns and key.
 */
public interface JDBCTabularGeneratorMetadata extends ResourceGeneratorMetadata {
	String objectName();

	String aliasing();

	JDBCObjectType objectType();

	List<Column> columns();

	/** The names of the primary key columns, empty when there is no primary key. */
	List<String> keyFields();

	/** The primary key columns, in key order. */
	List<Column> keyColumns();

	Builder modify();

	/** A column: its name, the name it is shown under and its type. */
	interface Column {
		String name();

		String aliasing();

		DataType type();

		interface Builder {
			Builder name(String name);

			Builder type(DataType type);

			Column build();
		}
	}

	interface Builder extends ResourceGeneratorMetadata.Builder {
		Builder objectName(String objectName);

		Builder aliasing(String aliasing);

		Builder objectType(JDBCObjectType objectType);

		/** Adds primary key columns. */
		Builder keyFields(Iterable<String> keyFields);

		Builder column(Column column);

		@Override
		JDBCTabularGeneratorMetadata build();
	}
}
