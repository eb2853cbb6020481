/*
 * Builds authorization mappings from the privilege metadata in the ords_metadata schema, mapping
 * URL patterns to privilege constraints that list required role names. mappings() loads every
 * privilege with all its patterns in one query. authorizationConstraint instead queries only the
 * privileges whose pattern prefixes the request path, wraps each in a CacheablePrivilegeConstraint
 * and returns the matched target. Both read nested cursor columns as ResultSets and choose a plain
 * or an end-user constraint from label and description. Both turn a missing-table SQL error into
 * ORDSMetadataNotFoundException, and neither touches a database when no connection was injected.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.EndUserAuthorizationConstraintImpl;
import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.CacheablePrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.rest.resource.ORDSMetadataNotFoundException;

@Provides(JDBCPrivilegeMappings.class)
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {

    private final AuthorizationConstraints auth;
    /**
     * Optional injected connection that may be null; both public methods then return without
     * querying.
     */
    private final Connection conn;
    private final RoutePatterns patterns;
    private final Log log;
    
 
    	/**
    	 * One row per privilege, ordered by name, with roles and patterns returned as nested
    	 * cursors, so each row carries every pattern of that privilege.
    	 */
    	private static final String PRIVILEGE_MAPPINGS_QUERY = 
    		"select p.name,\n" +
    		"p.label,\n" +
    		"p.description,\n" +
    		"cursor(select r.name from ords_metadata.user_ords_privilege_roles pr,\n" +
    		"                          ords_metadata.user_ords_roles r\n" +
    		"                     where pr.privilege_id = p.id\n" +
    		"                           and pr.role_id = r.id) roles,\n" +
    		"cursor(select pm.pattern from ords_metadata.user_ords_privilege_mappings pm\n" +
    		"                     where pm.privilege_id = p.id) patterns\n" +
    		"from ords_metadata.user_ords_privileges p\n" +
    		"order by p.name";
    	
    	
    	private static final String PRIVILEGES_FOR_PATH =
    		"select\n" +
    		"p.name,\n" +
    		"p.label,\n" +
    		"p.description,\n" +
    		"pm.pattern,\n" +
    		"cursor(select r.name from ords_metadata.user_ords_privilege_roles pr,\n" +
    		"                          ords_metadata.user_ords_roles r\n" +
    		"                     where pr.privilege_id = p.id\n" +
    		"                           and pr.role_id = r.id) roles\n" +
    		"from ords_metadata.user_ords_privileges p,\n" +
    		"     ords_metadata.user_ords_privilege_mappings pm\n" +
    		"where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id\n" +
    		"order by pm.pattern desc\n";

    	
    	/**
    	 * Oracle error code for a missing table or view, meaning the metadata views are not
    	 * visible to the connection's user.
    	 */
    	private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

    
	@Inject
    JDBCPrivilegeMappings(@Optional @Named("ords") Connection conn, AuthorizationConstraints auth,
            RoutePatterns patterns, Log log) {
    	this.conn = conn;
        this.auth = auth;
        this.patterns = patterns;
        this.log = log;
    }

    
    /**
     * Get the authorization constraint for the request's path
     *
     * @param request the request being authorized
     */
    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    	// With no connection there is nothing to consult, so null is returned instead of a
    	// constraint.
    	if (conn != null) {
    		// Only privileges whose patterns prefix this path are loaded; the built mappings then
    		// pick the target for the request.
    		AuthorizationMappings mappings = mappings(conn, request);
    		return cacheable(mappings.authorizationConstraint(request));
    	} else {
    		return null;
    	}
    }

    /**
     * Get authorization mappings
     */
	public AuthorizationMappings mappings() {
    	if (conn == null) {
    		// Returns an empty mappings object, since nothing is added to the builder.
    		return auth.mappingsBuilder().build();
    	} else {
    		return mappings(conn);
    	}
    }
   
    
    /**
     * Unwraps the matched target, and a null match (no pattern applies) yields null.
     */
    private AuthorizationConstraint cacheable(MatchedTarget<AuthorizationConstraint> authorizationConstraint) {
    	if (authorizationConstraint == null) {
    		return null;
    	} else {
    		return authorizationConstraint.target();
    	}
    }
    
    
    private AuthorizationMappings mappings(Connection conn) {
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        
        // The statement and result set are closed by try-with-resources even when reading fails.
        try (
             		PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_QUERY);        	
             		ResultSet rs = ps.executeQuery()						) {
            while (rs.next()) {
                final String name = rs.getString("name");
                final String label = rs.getString("label");
                final String description = rs.getString("description");
                final List<String> roles = new ArrayList<>();
                
                // The roles column is a nested cursor read as a ResultSet and closed on each row,
                // so cursors do not pile up across the outer loop.
                try (ResultSet rolesCursor = (ResultSet)rs.getObject("roles");) {
                  	while (rolesCursor.next()) {
                  		final String roleName = rolesCursor.getString("name");           			
                		roles.add(roleName);
                	}	// end while
                }	// end try auto-close rolesCursor                      
                
                final List<String> patterns = new ArrayList<>();
                try (ResultSet patternsCursor = (ResultSet)rs.getObject("patterns");) {
                  	while (patternsCursor.next()) {
                  		final String pattern = patternsCursor.getString("pattern");           			
                  		patterns.add(pattern);
                	}	// end while
                }	// end try auto-close patternsCursor                   
                
                AuthorizationConstraint constraint = null;
                // An end-user constraint needs both label and description to be non-empty;
                // otherwise the privilege becomes a plain constraint with only name and roles.
                // Neither kind gets authentication challenges.
                if ((NullOrEmpty.nullOrEmpty(label)) || (NullOrEmpty.nullOrEmpty(description))) {
                	constraint = new PrivilegeConstraintImpl(name, roles, new AuthenticationChallenge[0]);	
                } else {
                	constraint = new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label), Translatables.notTranslatable(description),
                            new AuthenticationChallenge[0]);

                }
                
                // update mappings
                for (String pattern:patterns) {
                	// The same constraint instance is registered under each of the privilege's
                	// patterns, and a privilege with no patterns adds nothing.
                	mappings.add(pattern, constraint);	
                }
                
            }	// end while
        } catch (SQLException e) {
            // Missing metadata tables get a dedicated exception, while other SQL errors are
            // converted by the servlet error handler and rethrown.
            switch (SQLExceptions.getErrorCode(e)) {
            case TABLE_OR_VIEW_DOES_NOT_EXIST:
                throw new ORDSMetadataNotFoundException(e);
            default:
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
        
        return mappings.build();
    }

    
    private AuthorizationMappings mappings(Connection conn, HttpServletRequest request) {
        // The decoded path info is bound to the query, while the fallback below uses the raw path
        // info.
        UriRequest uri = UriRequest.uriRequest(request);
        String path = uri.getPathInfo();
   
        AuthorizationMappings.Builder mappings = auth.mappingsBuilder();
        
        try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_FOR_PATH);) {
	        ps.setString(1, path);        	
	        try (ResultSet rs = ps.executeQuery();) {
	        	// Records whether any row matched, which decides whether the fallback entry is
	        	// added.
	        	boolean privilegeDefined = false;
	        	while (rs.next()) {
	                final String name = rs.getString("name");
	                final String label = rs.getString("label");
	                final String description = rs.getString("description");
	                
	                // The stored pattern string is parsed into a RoutePattern, which serves as the
	                // mapping key and is also embedded in the cacheable constraint.
	                final RoutePattern pattern = patterns.routePattern(rs.getString("pattern"));
	                
	                final List<String> roles = new ArrayList<>();
	                
	                try (ResultSet rolesCursor = (ResultSet)rs.getObject("roles");) {
	                  	while (rolesCursor.next()) {
	                  		final String roleName = rolesCursor.getString("name");           			
	                		roles.add(roleName);
	                	}	// end while
	                }	// end try auto-close rolesCursor                      
	                
	                AuthorizationConstraint constraint = null;
	                if ((NullOrEmpty.nullOrEmpty(label)) || (NullOrEmpty.nullOrEmpty(description))) {
	                	// The constraint is wrapped with its pattern, so the result carries the
	                	// pattern it was matched by.
	                	constraint = new CacheablePrivilegeConstraint(pattern, new PrivilegeConstraintImpl(name, roles, new AuthenticationChallenge[0]));	
	                } else {
	                	constraint = new CacheablePrivilegeConstraint(pattern, new EndUserAuthorizationConstraintImpl(name, roles, Translatables.notTranslatable(label), Translatables.notTranslatable(description),
	                            new AuthenticationChallenge[0]));
	                }
	    	        // we found a defined privilege that matches the path
	    	        privilegeDefined = true;
	                // update mappings
	                mappings.add(pattern, constraint);	
	        	}	// end while
	        	
	        	// With no matching privilege, the raw path itself is mapped to the shared null
	        	// constraint, so the request still resolves to a constraint tied to a pattern. Any
	        	// failure here is logged at finest level and swallowed, which leaves the mappings
	        	// empty.
	        	if (!privilegeDefined) {
	    	        // we didn't find a privilege that matches the path
	        		// add a "null" constraint for the path
	        		try {
	        			RoutePattern pattern = patterns.routePattern(uri.getRawPathInfo());
		                final AuthorizationConstraint constraint = new CacheablePrivilegeConstraint(pattern, NullPrivilegeConstraint.instance());
		                mappings.add(pattern, constraint);
	                } catch (Exception e) {
	                	log.finest(new CachingPrivilegeException(e));
	                }
	                
	        	}
        
	        }	// end try auto-close rs
        } catch (SQLException e) {
            // Errors are handled the same way as in the bulk load.
            switch (SQLExceptions.getErrorCode(e)) {
            case TABLE_OR_VIEW_DOES_NOT_EXIST:
                throw new ORDSMetadataNotFoundException(e);
            default:
                throw JDBCServletResponseExceptions.handle(e);
            }
        }
        
        return mappings.build();
    }


    /**
     * Wraps a failure from adding the fallback entry so it is logged with a fixed message; it is
     * only logged, never thrown.
     */
    @SuppressWarnings("serial")
	private class CachingPrivilegeException extends Exception {
    	
    	public CachingPrivilegeException(Exception e) {
    		super("Issue caching Privilege", e);
    	}
    }
    
    
}
