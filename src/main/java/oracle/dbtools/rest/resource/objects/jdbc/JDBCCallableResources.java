/*
 * Builds generator metadata for resources whose source type is object/execute, describing a stored
 * program and its arguments. generatorMetadata first looks up the enabled object's owner, name,
 * alias and type by id on the injected connection. It merges those with the program name and call
 * parsed from the chosen resource's source head, then asks MetadataUtil for the program's
 * signature. Each argument with a data type becomes an Argument entry on the builder, added in
 * position order. All of this is timed against the object-metadata timing point, and SQL failures
 * are converted by JDBCServletResponseExceptions.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;
import oracle.dbtools.rest.resource.jdbc.JDBCTimingPoints;

/**
 * {@link oracle.dbtools.rest.resource.jdbc.JDBCResource}s for reflecting on callable resources
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class JDBCCallableResources implements JDBCResource {
	/**
	 * Returns at most one row for an id; the OWNER column is the session's current user from
	 * sys_context rather than a stored owner, so the program is resolved in the caller's schema.
	 */
	private static final String CHOSEN_OBJECT = 
			"SELECT /* + opt_param('container_data', " //
			+ "'CURRENT_DICTIONARY') */ sys_context('USERENV', 'CURRENT_USER') OWNER, " //
			+ "o.parsing_object OBJECT_NAME, " //
			+ "o.object_alias ALIASING, " //
			+ "o.type OBJECT_TYPE " //
			+ "FROM ords_metadata.user_ords_enabled_objects o " //
			+ "WHERE o.id = :id";
	
	/**
	 * Built once in the constructor with a single BigDecimal id parameter and reused on every
	 * call.
	 */
	private final Statement chosenObject;
	private final Connection conn;
	private final JDBCStatements jdbc;
	private final ExecutionTimer timer;
	
	
	@Inject
	public JDBCCallableResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts, ExecutionTimers timers) {
		this.conn = conn;
		this.jdbc = jdbc;
		
		this.chosenObject = stmts.query().
				append(CHOSEN_OBJECT).
				parameter("id", BigDecimal.class).
				build();
		
		this.timer = timers.timer(JDBCTimingPoints.OBJECT_METADATA);
	}

	/**
	 * Returns null for any other source type so another JDBCResource can answer. Throws
	 * NotFoundException when no enabled object matches the module id. Also returns null when the
	 * program lookup yields no entry or more than one.
	 */
	@Override
	public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
		if (chosen.sourceType().equals("object/execute")) {
			ExecutionTiming timing = timer.start();
			try {
				// The enabled-object row is looked up by the module id, while the chosen
				// resource's own id is used below as the overload number.
				Number objectId = chosen.moduleId();
				String object_name = null;
				String object_call = null;
				String owner = null;
				Integer overload = null;
				JDBCCallableGeneratorMetadata.Builder metadata = JDBCCallableGeneratorMetadataImpl.builder();
				
				Map<String, Object> parameters = 
						Immutables.maps().builder().add("id", objectId).build();
			
				try(BindableQuery query = jdbc.query(conn, chosenObject).
						bind(parameters)) {
					try(ResultSet rs = query.executeQuery()) {
						if(!rs.next()) {
							throw new NotFoundException();
						}
						metadata.pattern(chosen.pattern());
						metadata.sourceType(chosen.sourceType());
						metadata.pagination(chosen.pagination());
						metadata.editable(chosen.editable());
						metadata.hasMetadata(true);
						
						// An id of zero means no overload is selected and leaves overload null;
						// any other value, such as 2, selects that overload.
						if (chosen.id().intValue() != 0) {
							overload = chosen.id().intValue();
						}
						
						// A source head such as PKG.PROC gives object_name PKG and object_call
						// PROC. A bare PROC gives only object_name. With no source head, the name
						// falls back to the row's object_name column.
						if (chosen.sourceHead() != null) {
							String[] identifiers = chosen.sourceHead().split("[.]");
							if (identifiers != null) {
								if (identifiers.length >= 1) {
									object_name = identifiers[0];
								}
								if (identifiers.length >= 2) {
									object_call = identifiers[1];
								}
							}
						}
						
						owner = rs.getString("owner");
						String aliasing = rs.getString("aliasing");
						if (object_name == null) {
							object_name = rs.getString("object_name");
						}
						String objectType = rs.getString("object_type");
						
						metadata.objectName(object_name);
						metadata.objectCall(object_call);
						metadata.aliasing(aliasing);
						// JDBCObjectType.valueOf throws IllegalArgumentException if the stored
						// type string has no matching constant.
						metadata.objectType(JDBCObjectType.valueOf(objectType));
					}
				}
				catch (SQLException e) {
					throw JDBCServletResponseExceptions.handle(e);
				}
				
				try {
					Map<ProgMetadata.ProgIdentifier, ProgMetadata>  programMap = MetadataUtil.getProgMetadata(conn, object_name, owner, object_call, overload);					
					// Anything other than exactly one program, including a null map, returns null
					// instead of partially built metadata.
					if ((programMap == null) || (programMap.size() != 1)) {
						return null;
					}
					JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
					for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet()) {
						ProgMetadata programMetatdata = programEntry.getValue();
						SigMetadata sigMetadata = programMetatdata.getSignature(overload);
							// Positions are walked from min to max inclusive; when either bound is
							// null, no arguments are added but the metadata is still returned.
							if ((sigMetadata.getMinArgPosition() != null) && (sigMetadata.getMaxArgPosition() != null)) {
								for (int paramPos = sigMetadata.getMinArgPosition(); paramPos <= sigMetadata.getMaxArgPosition(); paramPos++) {
									ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);
									NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
									TypeMetadata typeMetadata = namedMetadata.getValue();
									String datatype = typeMetadata.get_data_type();
									BindingMode bindingMode = argMetadata.getMode();
									String argumentName = namedMetadata.getName();
									// An unnamed argument in RETURN mode is the function result
									// and gets the name ~RET; other unnamed arguments keep a null
									// name.
									if (argumentName == null) {
										if (bindingMode == BindingMode.RETURN) {
											argumentName = "~RET";
										}
									}
									// Arguments whose data type is null or empty are skipped
									// entirely.
									if ((datatype != null) && (datatype.length() > 0)) {
										DataType dt = factory.getDataType(conn, typeMetadata);
										JDBCCallableGeneratorMetadata.Argument.Builder argumentBuilder = JDBCCallableGeneratorMetadataImpl.argumentBuilder().
												name(argumentName).
												access(bindingMode);
										
										// Cursor-typed arguments are declared as ResultSet so they
										// are described as result sets rather than by the cursor
										// data type.
										if (dt instanceof CURSOR) {
											argumentBuilder.type(ResultSet.class);
										} else {
											argumentBuilder.type(dt);
										}
										metadata.argument(argumentBuilder.build());
									}
								}					
							}
						}
					}
					catch (SQLException e) {
					throw JDBCServletResponseExceptions.handle(e);
				}
				
				return metadata.build();
			} finally {
				// Stopped in finally so the timing is recorded even when NotFoundException or a
				// converted SQL error escapes.
				timing.stop();
			}
		} else {
			return null;
		}
	}
}
