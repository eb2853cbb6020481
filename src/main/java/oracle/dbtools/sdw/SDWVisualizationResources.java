/*
 * Serves the HTML page for chart and dashboard URLs under /_sdw/, filling in link-preview meta
 * markup from a stored module row. doGet rejects every request while any of three injected feature
 * flags is off, redirects the bare /_sdw/ path, and otherwise calls serviceVisualizationTemplate.
 * That method loads a localized Mustache page chosen by the matched path template and inserts
 * markup from getSubsitutedMeta. getSubsitutedMeta looks up the module named by the "name" request
 * parameter through getModuleInfo and renders a second template with it. The connection, statement
 * factory and prepared module query are set once at construction and shared by every request.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.mustache.MustacheResources;
import oracle.dbtools.common.mustache.MustacheTemplate;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

@Provides
@Dispatches(value = {
		@PathTemplate(name = "chart", value = "/_sdw/charts/", overlaps = true),
		@PathTemplate(name = "dashboard", value = "/_sdw/dashboards/", overlaps = true) 
})
@SuppressWarnings("serial")
public class SDWVisualizationResources extends HttpServletBase  {
  // Matches the request to one of the two dispatched templates; the matched pattern decides which
  // template files are loaded.
  private final PathTemplates pathTemplates;
  // Static resources rooted at "/"; a localized resource set is derived from it on each request.
  private final ResourcesContainer res;
  private final Log log;
  private final IOStreams streams;
  private final Connection conn;
  private final JDBCStatements jdbc;
  // Prepared form of MODULE with one String parameter "name", reused by getModuleInfo for every
  // lookup.
  private final oracle.dbtools.common.stmt.Statement module;
  // Fixed at construction, so doGet refuses every request while this is false.
  private final boolean allDependenciesEnabled;
  
  private static final String CHART_IMAGE_SUFFIX = "/_sdw/visualizations/css/images/database-actions-chart-opengraph.jpg";
  private static final String CHART_DEFAULT_NAME = "Database Actions Chart";
  private static final String CHART_DEFAULT_DESCRIPTION = "Click to open this chart.";
  
  private static final String CHART_PREFIX = "com.oracle.dbtools.chart.";
  
  private static final String DASHBOARD_IMAGE_SUFFIX = "/_sdw/visualizations/css/images/database-actions-dashboard-opengraph.jpg";
  private static final String DASHBOARD_DEFAULT_NAME = "Database Actions Dashboard";
  private static final String DASHBOARD_DEFAULT_DESCRIPTION = "Click to open this dashboard.";
  
  private static final String DASHBOARD_PREFIX = "com.oracle.dbtools.dashboard.";
  
  // Only the first matching row is read; its NAME becomes the preview title and COMMENTS the
  // description.
  private static final String MODULE = "" + //
		  "select m.name, m.comments from ORDS_METADATA.user_ords_modules m where m.name = :name";
  
  private static final String SDW_UI_BASE = "/_sdw/";
  private static final String SDW_LANDING = "../sql-developer";
  private static final long serialVersionUID = -3199046291699191015L;

  @Inject
  SDWVisualizationResources(final SDWStaticResources resources, final PathTemplates pathTemplates, IOStreams streams, Log log, @Named("ords") Connection conn,
			JDBCStatements jdbc, Statements stmts, @Named("feature.sdw") Boolean sdwEnabled, @Named("restEnabledSql.active") Boolean restSQLEnabled, @Named("database.api.enabled") Boolean databaseAPIEnabled) {
	  this.res = ResourcesContainer.builder(resources).base("/").build();
	  this.pathTemplates = pathTemplates;
	  this.log = log;
	  this.streams = streams;
	  this.conn = conn;
	  this.jdbc = jdbc;
	  this.module = stmts.query().append(MODULE).parameter("name", String.class).build();
	  // All three flags must be true, and unboxing makes a null flag fail construction.
	  this.allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled;
	}
  
  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        
    if (!allDependenciesEnabled) { // Database Actions dependencies are enabled?
      throw new DisabledException();
    } else {
    	final String servletContextPath = getServletContext().getContextPath();
    	final UriRequest uri = UriRequest.builder(req).build();
    	final String requestContextPath = uri.getContextPath();
        // Only the exact path /_sdw/ under this servlet's own context is redirected to the landing
        // page; deeper paths such as /_sdw/charts/ fall through to the template.
        if (SDW_UI_BASE.equals(uri.getPathInfo()) && (servletContextPath.equals(requestContextPath))) {
          throw new MovedPermanentlyException(SDW_LANDING);
        } else {
        	serviceVisualizationTemplate(req, resp);
        }
    }
    
  }
  
  // Returns an empty string when the request URL ends in neither /charts/ nor /dashboards/ or when
  // no module row matches, so the page still renders, just without preview metadata.
  private String getSubsitutedMeta(HttpServletRequest req) throws IOException {
	  final Localization localization = Localization.choose(req);
	    final Resources resources = localization.resources(res);
	    final MustacheResources templates = new MustacheResources(log, resources);
	    final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
	    // For the chart template "/_sdw/charts/" becomes "charts/", so the path is
	    // "charts/../visualizations/open_graph_template.html", which resolves to the shared
	    // visualizations folder.
	    final String pattern = match.pattern().replace(SDW_UI_BASE,"") + "../visualizations/open_graph_template.html" ;
	    final oracle.dbtools.common.mustache.MustacheTemplate template = templates.template(pattern);
	    final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
	    	    
	    final String requestURL = req.getRequestURL().toString();
	    // The query string is kept so the preview link reopens the same view, e.g. "?name=sales"
	    // is appended after the request URL.
	    String queryParams = req.getQueryString();
	    
	    if (queryParams != null) {
	    	queryParams = "?" + queryParams;
	    }
	    else {
	    	queryParams = "";
	    }
	    
	    final String visualizationUri =  requestURL + queryParams;
	    final String moduleName = req.getParameter("name");
	    
	    String ogImage = "";
	    
	    Pair<String,String> moduleInfo = null;
	    
	    if (requestURL.endsWith("/charts/")) {
	    	// Keeps the URL up to the /_sdw/ segment and appends the image path, so a request path
	    	// of /ords/_sdw/charts/ yields /ords/_sdw/visualizations/css/images/... on the same
	    	// host.
	    	ogImage = requestURL.substring(0,requestURL.indexOf(SDW_UI_BASE)) + CHART_IMAGE_SUFFIX;
		    // Module names are stored with a type prefix, so a "name" of "sales" is looked up as
		    // CHART_PREFIX + "sales".
		    moduleInfo = getModuleInfo(CHART_PREFIX + moduleName, "chart");
	    } 
	    else if (requestURL.endsWith("/dashboards/")) {
	    	ogImage = requestURL.substring(0,requestURL.indexOf(SDW_UI_BASE)) + DASHBOARD_IMAGE_SUFFIX;
		    moduleInfo = getModuleInfo(DASHBOARD_PREFIX + moduleName, "dashboard");
	    }
	    
	    if (moduleInfo != null) {
		    params.add("visualization_uri", visualizationUri);
		    params.add("title", moduleInfo.first());
		    params.add("description", moduleInfo.second());
		    params.add("og_image", ogImage);
	    } else {
	    	return "";
	    }
	    
	    // The template receives exactly four keys: visualization_uri, title, description and
	    // og_image.
	    return template.render(params.build());
  }
  
  // Writes the localized index page for the matched template as text/html, with the preview markup
  // put in place of its {{meta}} placeholder.
  private void serviceVisualizationTemplate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	    final Localization localization = Localization.choose(req);
	    final Resources resources = localization.resources(res);
	    final MustacheResources templates = new MustacheResources(log, resources);
	    final PathTemplateMatch match = pathTemplates.matchedTemplate(req);
	    
	    final String pattern = match.pattern().replace(SDW_UI_BASE, "") + "../visualizations/index.html";
	    final oracle.dbtools.common.mustache.MustacheTemplate template = templates.template(pattern);
	    final AssociativeArrays.Builder<String, String> params = AssociativeArrays.builder();
	    
	    String metaText = getSubsitutedMeta(req);
	    params.add("meta", metaText);
	    
	    // The placeholder is filled by plain string replacement on the template text, so this code
	    // applies no Mustache escaping to metaText.
	    String html = template.toString().replace("{{meta}}", metaText);
	    
	    final StringReader text = new StringReader(html);
	        
	    resp.setContentType("text/html");
	    // The whole page is copied to the response writer and the buffer flushed, committing the
	    // response here.
	    streams.copy(text, resp.getWriter());
	    resp.flushBuffer();
  }
  
  // Returns (title, description) for one module by full name, or null when no row exists; SQL
  // errors are turned into servlet response exceptions by JDBCServletResponseExceptions.handle.
  private Pair<String,String> getModuleInfo(String moduleName, String moduleType) {
	  String name = "";
	  String description = "";
	  
	  try (BindableQuery stmt = jdbc.query(conn, module)) {
		    final ImmutableMap<String, Object> params = Immutables.<String, Object>maps().builder()
		        .add("name", moduleName)
		        .build();
		    
		    stmt.bind(params);
		    
		    try (ResultSet rs = stmt.executeQuery()) {
		    	if (rs.next()) {
		    		name = rs.getString("NAME");
		    		final String comments = rs.getString("COMMENTS");
		    		// A NULL COMMENTS column leaves the description as an empty string.
		    		if (comments != null) {
		    			description = comments;
		    		}
		    		
		    		if (moduleType == "chart") {
		    			// Strips the stored prefix and prepends a fixed label: CHART_PREFIX +
		    			// "sales" becomes CHART_DEFAULT_NAME + " - sales".
		    			name = CHART_DEFAULT_NAME + " - " + name.replace(CHART_PREFIX, "");
		    		} else if (moduleType == "dashboard") {
		    			name = DASHBOARD_DEFAULT_NAME + " - " + name.replace(DASHBOARD_PREFIX, "");
		    		}
		    		
		    	} else {
		    		// Returning inside try-with-resources still closes both the result set and the
		    		// statement.
		    		return null;
		    	}
		      }
		  } catch (SQLException e) {
			  throw JDBCServletResponseExceptions.handle(e);
		  }
	  
		  return Pair.pair(name,description);
  }
  
}
