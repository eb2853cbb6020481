/*
 * Turns a chosen route handler into generator metadata by running one query against the ORDS
 * metadata views on the injected connection. The query is built once in the constructor with one
 * numeric id parameter, and each call binds the chosen handler's id and reads the first row.
 * Pattern, editability and pagination are copied from the chosen resource, while the etag, source
 * type, allowed origins, parameters and source text come from the row. Parameters arrive as a
 * nested cursor, and each of its rows becomes one generator parameter. SQL failures are mapped to
 * HTTP errors and I/O failures to an internal server error.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadataImpl;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.jdbc.JDBCChosenResource;
import oracle.dbtools.rest.resource.jdbc.JDBCResource;

/**
 * Loads the metadata of a published resource handler from ORDS metadata.
 *
 */
@Provides
public class JDBCModuleResources implements JDBCResource {
  private final Statement chosenHandler;
  private final Connection conn;
  private final JDBCStatements jdbc;
  /**
   * The joins only match a handler whose module status is PUBLISHED, so a handler in an
   * unpublished module returns no row. Items per page falls back from the handler to the module
   * through nvl. The nested cursor yields one row per parameter of the handler.
   */
  private static final String CHOSEN_HANDLER =
  "select nvl(h.items_per_page,m.items_per_page) items_per_page, t.etag_type, t.etag_query, h.source_type, m.origins_allowed," +
  " cursor(select p.name, p.bind_variable_name, p.source_type,p.access_method, p.param_type" +
  " from ORDS_METADATA.user_ords_parameters p where p.handler_id = h.id)" +
  " parameters, h.source" +
  " from ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t, ORDS_METADATA.user_ords_handlers h" +
  " where m.status = 'PUBLISHED' and t.id = h.template_id and m.id = t.module_id" +
  " and h.id = :id";

  @Inject
  public JDBCModuleResources(@Named("ords") Connection conn, JDBCStatements jdbc, Statements stmts) {
    this.conn = conn;
    this.jdbc = jdbc;
    // The statement is built once here and reused by every call; the id is declared as BigDecimal,
    // the type used to bind the chosen handler's numeric id.
    this.chosenHandler = stmts.query().append(CHOSEN_HANDLER)
                                      .parameter("id", BigDecimal.class)
                                      .build();
  }

  @Override
  public ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen) {
    try {
      return handlerMetadata(chosen);
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }


  /**
   * Looks up the handler of the chosen resource and builds its metadata.
   * @param hndlr the chosen resource
   * @return the handler metadata
   * @throws SQLException
   * @throws IOException
   */
  private ResourceGeneratorMetadata handlerMetadata(JDBCChosenResource hndlr) throws SQLException, IOException {
    RoutePattern pattern = hndlr.pattern();
    Number handlerId = hndlr.id();
    PaginationMetadata pagination = hndlr.pagination();
    boolean editable = hndlr.editable();
    try(BindableQuery query = jdbc.query(conn, chosenHandler)) {
      Map<String,Object> parameters = Immutables.maps().<String,Object>builder()
                                            .add("id", handlerId)
                                            .build();
      query.bind(parameters);
      try(ResultSet rs = query.executeQuery()) {
        // Only the first row is read. No row means the id is unknown or its module is not
        // published, and both cases become ResourceHandlerNotFoundException.
        if (rs.next()) {
          return buildMetadata(pattern, editable, pagination, rs);
        } else {
          throw new ResourceHandlerNotFoundException(pattern, handlerId);
        }
      }
    }
  }

  private ResourceGeneratorMetadata buildMetadata( RoutePattern pattern, boolean editable, PaginationMetadata pagination, ResultSet rs) throws SQLException, IOException {
    ResourceGeneratorMetadata.Builder builder = ResourceGeneratorMetadataImpl.builder();
    builder.pattern(pattern)
           .editable(editable)
           .pagination(pagination);
    // source stays null if reading the etag, origins or parameters throws, and the finally block
    // still passes it to Closeables.close.
    Clob source = null;
    try {
      String etag = null;
      String etagType = rs.getString("etag_type");
      // HASH gives an empty string and QUERY gives the stored etag query. Any other type,
      // including a null column, leaves the etag null.
      if ("HASH".equals(etagType)) {
        etag = "";
      } else if ("QUERY".equals(etagType)) {
        etag = rs.getString("etag_query");
      }
      builder.etag(etag);
      builder.sourceType(rs.getString("source_type"));
      builder.allowedOrigins(Text.commaDelimited(rs.getString("origins_allowed")));

      // The nested cursor is drained and closed while the outer row is still current, before the
      // source clob is read.
      try (ResultSet params = (ResultSet)rs.getObject("parameters")) {
        while (params.next()) {
          addParameter(builder, params);
        }
      }

      source = rs.getClob("source");
      Reader r = source.getCharacterStream();
      StringBuilder text = new StringBuilder();
      // The whole clob is read into memory, so the handler source becomes one string in the
      // metadata.
      StreamCopy.drain(r, text);
      builder.content(text.toString());
    } finally {
      Closeables.close(source);
    }
    return builder.build();
  }

  private void addParameter(ResourceGeneratorMetadata.Builder builder, ResultSet params) throws SQLException {
    String name = params.getString("bind_variable_name");
    String aliasing = params.getString("name");
    // Kind and access are converted before the try block below. An unrecognised source type or
    // access method therefore fails without reaching the data type fallback.
    ResourceGeneratorParameter.Kind kind = ResourceGeneratorParameter.Kind.value(params.getString("source_type"));
    ParameterAccess access = ParameterAccess.value(params.getString("access_method"));
    String paramType = params.getString("param_type");

    // The type is first resolved with Kind.databaseType. Only an IllegalArgumentException from
    // that step or the builder leads to the fallback lookup.
    try {
      builder.add(ResourceGeneratorParameterImpl.builder()
           .name(name)
           .aliasing(aliasing)
           .kind(kind)
           .access(access)
           .type(ResourceGeneratorParameter.Kind.databaseType(paramType))
           .build());
    } catch (IllegalArgumentException e) {
      /*
       * Attempt to look up datatype as a raptor supported datatype.
       */
      try {
        // The fallback asks the data type factory to resolve the type name on the same connection,
        // and accepts it only when the result is non-null and supported. Any failure here,
        // including the rethrow in the else branch, ends in the catch below, which rethrows the
        // first IllegalArgumentException. The caller therefore sees the original error, not the
        // fallback's.
        DataType dataType = JDBCDataTypeFactory.getInstance().getDataType(conn, paramType);
        if (dataType != null && dataType.isSupported()) {
          builder.add(ResourceGeneratorParameterImpl.builder()
              .name(name)
              .aliasing(aliasing)
              .kind(kind)
              .access(access)
              .type(dataType)
              .build());
        } else {
          /*
           * Rethrow the original exception
           */
          throw e;
        }
      } catch (Exception ex) {
        /*
         * Rethrow the original exception
         */
        throw e;
      }
    }
  }
}
