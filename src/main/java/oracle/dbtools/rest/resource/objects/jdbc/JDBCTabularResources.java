/*
 * Builds generator metadata for table and view resources from the data dictionary, one column at a
 * time. generatorMetadata runs a single query joining the enabled object to its columns and
 * primary-key constraint. It fills the builder with the object's name, alias and type from the
 * first row, adds a Column entry per row, and looks up the type code of each column whose type has
 * an owner. itemParameters then rewrites the route pattern of item, update and delete resources so
 * it carries the key columns, or rowid when there is no primary key. Callable resources are left
 * to another JDBCResource, and unrelated source types yield null.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

/**
 * {@link oracle.dbtools.rest.resource.jdbc.JDBCResource}s for reflecting on tabular/key resources
 * based on the table/view name and primary key
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCTabularResources implements JDBCResource {
	/**
	 * Yields one row per column of the enabled object, ordered by column_id. The left outer join
	 * marks primary-key columns with is_pk_field 1, and nvl turns every other column into 0.
	 */
	private static final String CHOSEN_OBJECT = 
			"SELECT /*+ opt_param('container_data', " //
			+ "'CURRENT_DICTIONARY') */ t.table_name, " //
			+ "       o.object_alias ALIASING, " //
			+ "       o.type OBJECT_TYPE, " //
			+ "       t.column_name, " //
			+ "       t.data_type, " //
			+ "       t.data_type_owner, " //
			+ "       t.data_precision, " //
			+ "       t.data_scale, " //
			+ "       t.char_length, " //
			+ "       t.char_used, " //
			+ "       nvl(ccc.is_pk_field, 0) is_pk_field " //
			+ "FROM " //
			+ "           ords_metadata.user_ords_enabled_objects o " //
			+ "INNER      JOIN user_tab_columns          t ON " //
			+ "(t.table_name = o.parsing_object) " //
			+ "LEFT OUTER JOIN ( " //
			+ "        SELECT /*+ opt_param('container_data', " //
			+ "'CURRENT_DICTIONARY') */ cc.table_name    tname, " //
			+ "               cc.column_name   cname, " //
			+ "               1 is_pk_field " //
			+ "        FROM user_cons_columns   cc, " //
			+ "             user_constraints     c " //
			+ "        WHERE c.constraint_type = 'P' " //
			+ "          AND c.constraint_name = cc.constraint_name " //
			+ "          AND c.table_name = cc.table_name " //
			+ "    ) " //
			+ "                                  ccc ON (ccc.tname = t.table_name AND ccc.cname = t.column_name) " //
			+ "WHERE o.id = :id " //
			+ "ORDER BY t.column_id";
	/**
	 * Returns the typecode of a user-defined type; owner and type name are both bind values.
	 */
	private static final String TYPECODE_STMT = 
			"select /*+ opt_param('container_data', " //
			+    " 'CURRENT_DICTIONARY') */ typecode from sys.all_types where owner = :owner AND type_name = :type_name";
	private static final String ROWID = "rowid";
	
	private final Statement chosenObject;
	private final Statement typeCodeStmt;
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final ExecutionTimer timer;
	
	@Inject
	public JDBCTabularResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers) {
		this.conn = conn;
		this.jdbc = jdbc;
		
		this.chosenObject = stmts.query().
				append(CHOSEN_OBJECT).
				parameter("id", BigDecimal.class).
				build();
		this.typeCodeStmt = stmts.query().
				append(TYPECODE_STMT).
				parameter("owner", String.class).
				parameter("type_name", String.class).
				build();
		
		this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
	}

	@Override
	public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
		if (chosen.sourceType().equals("object/execute")) {
			return null; // Handled by CallableResources
		} else if (BuiltInResourceGenerators.isObjectGenerator(chosen.sourceType())) {
			ExecutionTiming timing = timer.start();
			try {
				JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
				// Unlike the callable case, the object is looked up by the chosen resource's own
				// id.
				Number objectId = chosen.id();
				
				Map<String, Object> parameters = 
						Immutables.maps().builder().add("id", objectId).build();
			
				try(BindableQuery query = jdbc.query(conn, chosenObject).
						bind(parameters)) {
					try(ResultSet rs = query.executeQuery()) {
						// No row means the id matches no enabled object, or the inner join with
						// user_tab_columns found no columns for it.
						if(!rs.next()) {
							throw new NotFoundException();
						}
						
						JDBCTabularGeneratorMetadata.Builder metadata = JDBCTabularGeneratorMetadataImpl.builder();
						
						metadata.pattern(chosen.pattern());
						metadata.sourceType(chosen.sourceType());
						metadata.pagination(chosen.pagination());
						metadata.editable(chosen.editable());
						metadata.hasMetadata(true);
						String table = null;
						boolean finished = false;
						// A do-while is used because the emptiness check above already advanced
						// onto the first row; the loop processes that row before calling next
						// again.
						do {
							// Object-level values are read from the first row only, since every
							// row of the query repeats them.
							if (table == null) {
								table = rs.getString("table_name");
								String aliasing = rs.getString("aliasing");
								String objectType = rs.getString("object_type");
		
								metadata.objectName(table);
								metadata.aliasing(aliasing);
								metadata.objectType(JDBCObjectType.valueOf(objectType));
							}
							
							String name = rs.getString("column_name");
							int count = rs.getInt("is_pk_field");
							// Each primary-key column name is passed to keyFields as its row is
							// met, so composite key columns arrive in column_id order.
							if (count > 0) {
								metadata.keyFields(Iterables.iterable(name));
							}
							
							JDBCTabularGeneratorMetadata.Column.Builder columnBuilder = JDBCTabularGeneratorMetadataImpl.columnBuilder().
									name(name);
							
							String datatype = rs.getString("data_type");
							String dataTypeOwner = rs.getString("data_type_owner");
							// Issues one extra query per column whose data type has an owner; a
							// null owner skips the query and gives a null type code.
							String dataTypeCode = getTypeCode(dataTypeOwner, datatype);
							Integer dataPrecision = getIntegerResult(rs, "data_precision");
							Integer dataScale = getIntegerResult(rs, "data_scale");
							Integer dataCharLength = getIntegerResult(rs, "char_length");
							String dataCharUsed = rs.getString("char_used");
							
							factory.applyColumnDataType(conn, columnBuilder, datatype, dataTypeOwner, dataTypeCode,
									dataPrecision, dataScale, dataCharLength, dataCharUsed);
							
							metadata.column(columnBuilder.build());
							finished = !rs.next();
						} while (!finished);
						
						// Item, update and delete resources get their key parameters added before
						// being returned.
						return itemParameters(metadata.build());
					}
				}
				catch (SQLException e) {
					throw JDBCServletResponseExceptions.handle(e);
				}
			} finally {
				timing.stop();
			}
		} else {
			return null;
		}
	}
	
		/**
		 * Only object/item and the delete and update actions gain parameters; every other source
		 * type returns the metadata unchanged.
		 */
		private JDBCTabularGeneratorMetadata itemParameters(JDBCTabularGeneratorMetadata metadata) {
			boolean needsParameters;
			switch (metadata.sourceType()) {
			case "object/item":
			case "object/action;type=delete":
			case "object/action;type=update":
				needsParameters = true;
				break;
			default:
				needsParameters = false;
				break;
			}
		
			if (needsParameters) {
				JDBCTabularGeneratorMetadata.Builder builder = metadata.modify();
				RoutePattern idPattern = metadata.pattern();
				// pop is applied to a copy of the chosen pattern, the identifying parameter is
				// appended to that copy, and the copy then replaces the pattern in the rebuilt
				// metadata.
				RoutePattern.Builder itemPattern = idPattern.modify().pop();
				
				// With no primary key, a single rowid parameter typed as RowId identifies the row.
				// With a key such as (DEPTNO), one parameter named DEPTNO, carrying the column's
				// alias and type, is added. All key names then go into one pattern parameter.
				if (metadata.keyFields().isEmpty()) {
					itemPattern.parameter(ROWID);
					builder.add(ResourceGeneratorParameterImpl.builder().name(ROWID).type(RowId.class).build());
				}
				else {
					List<String> keyParameters = new ArrayList<>(metadata.keyFields().size());
					for(JDBCTabularGeneratorMetadata.Column column: metadata.keyColumns()) {
						builder.add(ResourceGeneratorParameterImpl.builder().
								name(column.name()).
								aliasing(column.aliasing()).
								type(column.type()).build());
						keyParameters.add(column.name());
					}
					itemPattern.parameter(null, keyParameters);
				}
				
				builder.pattern(itemPattern.build());
				return builder.build();
			}
			else {
				return metadata;
			}
		}
	
	/**
	 * Returns null when owner or type name is null, or when sys.all_types has no matching row.
	 */
	private String getTypeCode(String owner, String typeName) throws SQLException {
		if ((owner != null) && (typeName !=null)) {
			Map<String, Object> parameters = 
					Immutables.maps().builder().add("owner", owner).add("type_name", typeName).build();	
			try(BindableQuery query = jdbc.query(conn, typeCodeStmt).
					bind(parameters)) {
				try(ResultSet rs = query.executeQuery()) {
					if(rs.next()) {
						return rs.getString("typecode");
					}
				}
			}
		} 
		return null;
	}
	
	private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
		// getInt returns 0 for SQL NULL, so getObject is checked first; a column whose
		// data_precision is NULL yields null rather than 0.
		return rset.getObject(name) != null ? rset.getInt(name) : null;
	}
}
