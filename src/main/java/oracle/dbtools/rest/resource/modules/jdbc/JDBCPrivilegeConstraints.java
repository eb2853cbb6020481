/*
 * Builds an authorization constraint for a named privilege from the ORDS privilege and role views.
 * The constructor keeps the connection only when one is injected and it matches the Oracle
 * connection type; otherwise privilege returns null without querying. A found privilege becomes a
 * Privilege annotation holding its name and role names, wrapped in an
 * AnnotationPrivilegeConstraint. An unknown name also yields null.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class JDBCPrivilegeConstraints {
  private final Annotations annotations;
  private final Connection conn;

  /**
   * The privilege name is the single positional bind. Its roles come back as a nested cursor, one
   * row per role linked through the privilege-role view.
   */
  private static final String STMT =
      "select p.name, cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr where pr.privilege_id = p.id and r.id = pr.role_id) roles from ords_metadata.user_ords_privileges p where p.name = ?";
  
  @Inject
  JDBCPrivilegeConstraints(@Optional @Named("ords") Connection conn, Annotations annotations) {
  	this.conn = conn != null && ConnectionType.ORACLE.matches(conn) ? conn : null;
    this.annotations = annotations;
  }

  public AuthorizationConstraint privilege(String name) {
  	if (conn == null) return null;
    try (PreparedStatement ps = conn.prepareStatement(STMT)) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          String privilegeName = rs.getString("name");
          List<String> roles = new ArrayList<String>();
          try (ResultSet privilegeRoles = (ResultSet)rs.getObject("roles")) {
            // A null cursor leaves the role list empty, and null role names are skipped, so the
            // roles array holds only non-null names.
            if (privilegeRoles != null) {
              while (privilegeRoles.next()) {
                String roleName = privilegeRoles.getString("name");
                if ( roleName != null){
                	roles.add(roleName);
                }
              }
            }
          }
          Privilege privilege = annotations.create(Privilege.class)
              .property("name", privilegeName)
              .property("roles", roles.toArray(new String[roles.size()]))
              .build();
          return new AnnotationPrivilegeConstraint(privilege);
        }
      }
    } catch (SQLException e) {
      // A syntax error on a connection that is not Oracle means no privilege constraint and
      // returns null. Every other SQL error is mapped to an HTTP error response.
      if (e instanceof SQLSyntaxErrorException &&
              !ConnectionType.ORACLE.matches(conn)) {
        // not an Oracle database, so no privilege constraint
        return null;
      }
      throw JDBCServletResponseExceptions.handle(e);
    }
    
    return null;
  }
}
