/*
 * Answers GET on /_sdw/_services/whoami/ with a JSON object describing the caller and the database
 * behind the injected connection. doGet collects the principal name and administrator role, the
 * parsing schema and URL mapping pattern, container and version details, a cloud service context
 * value and the installed metadata schema version, then passes them all to generateJSONResponse.
 * Failures of the schema, version and container queries become internal server errors, while a
 * failed cloud-service lookup only leaves that field empty. String values start empty so each
 * field is still present in the JSON when a query returns no row.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;

@Dispatches({ @PathTemplate(value = "/_sdw/_services/whoami/", requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules") })
@EnabledBy(value="feature.sdw")
@Provides
@Priority(5)
@SuppressWarnings("serial")
public class SDWWhoamI extends HttpServlet {
  
  private static final long serialVersionUID = 324325728483841L;
  // Keys of the JSON object written by generateJSONResponse; changing any of them renames a field
  // in the response.
  private static final String USER = "username";
  private static final String SCHEMA = "schema";
  private static final String PATTERN = "url-mapping";
  private static final String ORDS_VERSION = "ords-version";
  private static final String ORDS_SCHEMA_VERSION = "ords-schema-version";
  private static final String DB_MAJOR_VERSION = "db-major-version";
  private static final String DB_MINOR_VERSION = "db-minor-version";
  private static final String DB_IS_CDB = "db-is-cdb";
  private static final String USER_ADMIN = "user-admin";
  private static final String CLOUD_SERVICE = "cloud-service";
  private static final String CONTEXT_NAME = "ords-context-name";
  
  // Every query in doGet runs on this one injected connection.
  private final Connection conn;
  private final Log log;
  
  @Inject
  SDWWhoamI(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
  }
  
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
    String currentUser = "";
    String currentSchema = "";
    String schemaPattern = "";
    String ordsVersion  = "";
    String ordsSchemaVersion  = "";
    String cloudService = "";
    
    // Who am I?
    if (req != null) {
      if(req.getUserPrincipal() != null) {
        currentUser = req.getUserPrincipal().getName();
      }
    }
    
    // Are we admin?
    Boolean isAdmin = isUserAdmin(req);
    // Get parsing schema?
    try (PreparedStatement currentUserStmt = conn.prepareStatement("select PARSING_SCHEMA, PATTERN from ORDS_METADATA.USER_ORDS_SCHEMAS")) {
      // Only the first row is read; when the view returns none, schema, pattern and ORDS version
      // all stay empty strings.
      try (ResultSet currentUserRS = currentUserStmt.executeQuery()) {
        if (currentUserRS.next()) {
          currentSchema = currentUserRS.getString("PARSING_SCHEMA");
          schemaPattern = currentUserRS.getString("PATTERN");
          // The ORDS version is only reported when the schema query returned a row.
          ordsVersion = Version.INSTANCE.getVersion();
        }
      }
    } catch (SQLException e) {
      throw new InternalServerException(e, new Reason[0]);
    }
    
    // Get CDB info
    Boolean isCdb;
    int dbMajorVersion;
    int dbMinorVersion;
    
    try {
       // Returns (isCdb, majorVersion) from one metadata call plus, for version 12 or later, a
       // container query.
       Pair <Boolean, Integer> result = getDatabaseInformation(conn);
       isCdb = result.first();
       dbMajorVersion = result.second();
       // The minor version comes from a separate JDBC metadata call on the same connection.
       dbMinorVersion = conn.getMetaData().getDatabaseMinorVersion();
    } catch (SQLException e) {
       throw new InternalServerException(e, new Reason[0]);
    }
    
    // Get CLOUD_SERVICE
    try {
      // A missing row or NULL value comes back as "" from getProperty.
      cloudService = getProperty(conn,"SELECT SYS_CONTEXT('USERENV','CLOUD_SERVICE') FROM DUAL");
    } catch(SQLException e) {
      // Failure to read the property is ignored.
    }
    
    // Get ORDS schema version
    try {
      // If the query on the ORDS package fails, the same value is read from ORDS_ADMIN; only when
      // both fail is an InternalServerException raised.
      ordsSchemaVersion = getProperty(conn,"SELECT ORDS_METADATA.ORDS.INSTALLED_VERSION FROM DUAL");
    }
    catch(SQLException e) {
      try {
        ordsSchemaVersion = getProperty(conn,"SELECT ORDS_METADATA.ORDS_ADMIN.INSTALLED_VERSION FROM DUAL");
      } catch(SQLException e2) {
        throw new InternalServerException(e2, new Reason[0]);
      }
    }
    
    // Get CONTEXT NAME
    String contextName = req.getServletContext().getContextPath();
    
    String payload = generateJSONResponse(currentUser, currentSchema, schemaPattern, ordsVersion, ordsSchemaVersion,
                     dbMajorVersion, dbMinorVersion, isCdb, isAdmin, cloudService, contextName);
    try {
        // Write errors while sending the payload are reported as internal server errors.
        resp.setContentType(ContentTypes.JSON.toString());
        resp.getWriter().print(payload);
        resp.flushBuffer();
   } catch (IOException e) {
      throw new InternalServerException(e, new Reason[0]);
   }

  }
  
  // Returns true only when the request's principal is a RoleBasedPrincipal in the "SQL
  // Administrator" role; a principal of another type raises a ClassCastException that is logged
  // and yields false, as does a null principal.
  private Boolean isUserAdmin(HttpServletRequest req) {
    RoleBasedPrincipal pr = null;
    Boolean isAdmin = false;
    
    try {
      pr = HttpServletRequestPrincipal.principal(req);
    } catch(ClassCastException e) {
      log.warning("SDW - Failed to determine if the user is admin. Principal is not and instance of RoleBasedPrincipal");
      log.warning(e);
    }
    
    if (pr != null) {
      isAdmin = pr.isUserInRole("SQL Administrator");
    }
    
    return isAdmin;
  }
  
  // For major version 11 the result is (false, 11) and no query runs; for 12 or later it is true
  // only when the session's container name is CDB$ROOT, and any other name reports false.
  private Pair <Boolean, Integer> getDatabaseInformation(Connection conn) throws SQLException {
    Boolean result = false;
    Integer dbMajorVersion = 0;
    
    try {
      dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion() ; 
    } catch(SQLException e) {
      throw new InternalServerException(e, new Reason[0]);
    }
    
    if (dbMajorVersion >= 12) {
        try (PreparedStatement stmt = conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL")) {
          try (ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
              String container = rs.getString(1);
              if ("CDB$ROOT".equals(container)) {
                result = true;
              }
            }
          }
        } catch (SQLException e) {
          throw e ;
        }
    }
    return Pair.pair(result,dbMajorVersion);
  }
  
  // Runs a single-column query and returns the first row's first column, or "" when there is no
  // row or the value is NULL; the column is read twice, both times from the same row.
  private String getProperty(Connection conn, String query) throws SQLException {
    String result = "";
    
    try (PreparedStatement stmt = conn.prepareStatement(query)) {
      try(ResultSet rs = stmt.executeQuery()) {
        if (rs.next() && rs.getString(1) != null) {
          result = rs.getString(1);
        }
      }
    } catch(SQLException e) {
        throw e ;
    }
    return result;
  }
    
  // Builds a flat JSON object of eleven fields in fixed order; the versions are passed as Integer
  // and the two flags as Boolean rather than as strings.
  private String generateJSONResponse(String currentUser, String schema, String pattern, String ordsVersion, String ordsSchemaVersion, 
                                        int majorVersion, int minorVersion, Boolean isCDB, Boolean isAdmin, String cloudService, String contextName) {
    JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
    
    json.p(USER, currentUser);
    json.p(SCHEMA, schema);
    json.p(PATTERN, pattern);
    json.p(ORDS_VERSION, ordsVersion);
    json.p(ORDS_SCHEMA_VERSION, ordsSchemaVersion);
    json.p(DB_MAJOR_VERSION, Integer.valueOf(majorVersion));
    json.p(DB_MINOR_VERSION, Integer.valueOf(minorVersion));
    json.p(DB_IS_CDB, isCDB);
    json.p(USER_ADMIN, isAdmin);
    json.p(CLOUD_SERVICE, cloudService);
    json.p(CONTEXT_NAME, contextName);

    StringWriter text = new StringWriter();
    // Renders the built object through a formatter into the StringWriter, whose text becomes the
    // payload.
    JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
    return text.toString();
  }


}
