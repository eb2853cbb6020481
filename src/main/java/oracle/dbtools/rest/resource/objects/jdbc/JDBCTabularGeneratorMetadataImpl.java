/*
 * Carries the description of one table or view as immutable values built through TabularBuilder:
 * setters gather name, alias, kind, columns and key names, and build() copies them into the
 * instance. modify() goes the other way, loading a new builder with what an instance holds so a
 * changed copy can be built. Columns come from columnBuilder(), which derives each alias from the
 * name, and keyColumns() joins the key names back to those columns.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;

public final class JDBCTabularGeneratorMetadataImpl extends ResourceGeneratorMetadataImpl
		implements JDBCTabularGeneratorMetadata {
	private final String objectName;
	private final String aliasing;
	private final JDBCObjectType objectType;
	private final List<Column> columns;
	private final List<String> keyFields;

	private JDBCTabularGeneratorMetadataImpl(final TabularBuilder b) {
		super(b);
		objectName = b.objectName;
		aliasing = b.aliasing;
		objectType = b.objectType;
		columns = List.copyOf(b.columns);
		// Both lists are unmodifiable copies, so later changes to the builder do not reach this
		// instance.
		keyFields = List.copyOf(b.keyFields);
	}

	public static JDBCTabularGeneratorMetadata.Builder builder() {
		return new TabularBuilder();
	}

	/** A column is shown under its name in lower case when the name is unquoted (upper case). */
	public static Column.Builder columnBuilder() {
		return new Column.Builder() {
			private String name;
			private DataType type;

			@Override
			public Column.Builder name(final String name) {
				this.name = name;
				return this;
			}

			@Override
			public Column.Builder type(final DataType type) {
				this.type = type;
				return this;
			}

			@Override
			public Column build() {
				// The alias is computed when build() runs, so a name set after an earlier build
				// gets its own alias on the next one.
				return new ColumnImpl(name, AliasingGenerator.NAME2ALIASING.apply(name), type);
			}
		};
	}

	private record ColumnImpl(String name, String aliasing, DataType type) implements Column {
	}

	@Override
	public String objectName() {
		return objectName;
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
	public List<Column> columns() {
		return columns;
	}

	@Override
	public List<String> keyFields() {
		return keyFields;
	}

	@Override
	public List<Column> keyColumns() {
		// Walks the key names outside and the columns inside, so the result follows key order:
		// with keys DEPTNO, EMPNO and columns EMPNO, ENAME, DEPTNO it is DEPTNO then EMPNO. A key
		// name without a matching column is skipped, and a new list is made on each call.
		final List<Column> keys = new ArrayList<>();
		for (final String key : keyFields) {
			for (final Column column : columns) {
				if (column.name().equals(key)) {
					keys.add(column);
				}
			}
		}
		return keys;
	}

	@Override
	public JDBCTabularGeneratorMetadata.Builder modify() {
		final TabularBuilder b = new TabularBuilder();
		b.from(this);
		b.objectName = objectName;
		b.aliasing = aliasing;
		b.objectType = objectType;
		b.columns.addAll(columns);
		// keyFields on the returned builder appends to these names, so passing the whole key again
		// lists each name twice.
		b.keyFields.addAll(keyFields);
		return b;
	}

	private static final class TabularBuilder extends ResourceGeneratorMetadataImpl.Impl
			implements JDBCTabularGeneratorMetadata.Builder {
		private String objectName;
		private String aliasing;
		private JDBCObjectType objectType;
		private final List<Column> columns = new ArrayList<>();
		private final List<String> keyFields = new ArrayList<>();

		@Override
		public JDBCTabularGeneratorMetadata.Builder objectName(final String objectName) {
			this.objectName = objectName;
			return this;
		}

		@Override
		public JDBCTabularGeneratorMetadata.Builder aliasing(final String aliasing) {
			this.aliasing = aliasing;
			return this;
		}

		@Override
		public JDBCTabularGeneratorMetadata.Builder objectType(final JDBCObjectType objectType) {
			this.objectType = objectType;
			return this;
		}

		@Override
		public JDBCTabularGeneratorMetadata.Builder keyFields(final Iterable<String> keyFields) {
			keyFields.forEach(this.keyFields::add);
			return this;
		}

		@Override
		public JDBCTabularGeneratorMetadata.Builder column(final Column column) {
			columns.add(column);
			return this;
		}

		@Override
		public JDBCTabularGeneratorMetadata build() {
			return new JDBCTabularGeneratorMetadataImpl(this);
		}
	}
}
