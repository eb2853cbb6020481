/*
 * Creates and tracks the database views built from one Oracle analytic view: one fact-rows view
 * and one star view per dimension alias. generateTables creates the star views first, then the
 * fact view. Each step reads aliases from the analytic view dictionary and then calls a
 * dbms_hierarchy procedure, filling Table objects held in this instance. After that, the lookup
 * methods search those Table objects by alias, by view name or by column.
 */
package oracle.analytics.tableau.connector.generate.model;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Tables {
  /**
   * Created once in the constructor and never replaced; generateFactView sets its alias and view
   * name in place.
   */
  private final Table factView;
  private final List<Table> starViews = new ArrayList<>();

  public Tables() {
    this.factView = new Table();
  }

  /**
   * check if the column name exist in the tables.
   * 
   * @param columnName the column name
   * @return true if contain, otherwise, return false.
   */
  public boolean containColumn(String columnName) {
    for (Table table : getAllViews()) {
      ColumnMetadata column = table.getColumn(columnName);
      if (column != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Tables other = (Tables) obj;
    if (factView == null) {
      if (other.factView != null)
        return false;
    } else if (!factView.equals(other.factView))
      return false;
    if (starViews == null) {
      if (other.starViews != null)
        return false;
    } else if (!starViews.equals(other.starViews))
      return false;
    return true;
  }

  /**
   * generate the fact view.
   * 
   * @throws SQLException throws SQLException
   */
  public void generateFactView(Connection connection, String analyticViewName) throws SQLException {
    try (PreparedStatement stmt = connection
        .prepareStatement(
            "select TABLE_ALIAS from sys.user_analytic_view_base_meas where ANALYTIC_VIEW_NAME=?")) {
      stmt.setString(1, analyticViewName);
      try (ResultSet rs = stmt.executeQuery()) {
        // Only the first row's alias is used; with no row the alias stays unset, but the fact view
        // is still created below.
        if (rs.next()) {
          factView.setTableAlias(rs.getString(1));
        }
      }
    }
    try (CallableStatement proc = connection.prepareCall(
        "{ call dbms_hierarchy.create_view_for_fact_rows(analytic_view_name => :analytic_view_name, view_name => :view_name, dim_hier_seq => dbms_hierarchy.ID2_SEQUENCE(), include_meas=>TRUE) }")) {
      // create fact view
      String factViewName = getShortAVName(analyticViewName) + "_FACT_ROWS_VIEW";
      // The values are bound by parameter name to the matching named placeholders in the call
      // text.
      proc.setString("analytic_view_name", analyticViewName);
      proc.setString("view_name", factViewName);
      proc.execute();
      // The view name is recorded only after execute succeeds, so a failed call leaves it unset.
      factView.setViewName(factViewName);
    }
  }

  /**
   * generate the star views.
   * 
   * @throws SQLException throws SQLException
   */
  public void generateStarView(Connection connection, String analyticViewName) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(
        "select DIMENSION_ALIAS from sys.user_analytic_view_dimensions where ANALYTIC_VIEW_NAME=?")) {
      stmt.setString(1, analyticViewName);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          Table table = new Table();
          String dimAlias = rs.getString(1);
          table.setTableAlias(dimAlias);
          // One procedure call is made per dimension row, while the outer result set is still open
          // on the same connection.
          try (CallableStatement proc = connection.prepareCall(
              "{call dbms_hierarchy.create_view_for_star_rows(analytic_view_name=>:analytic_view_name, dimension_alias=>:dimension_alias, view_name=>:view_name)}")) {
            // create star view
            String starViewName = getShortAVName(analyticViewName) + '_' + dimAlias + "_STAR_VIEW";
            // For example, analytic view "SALES_AV_HCUBE" with dimension alias "TIME" gives
            // "SALES_AV_TIME_STAR_VIEW".
            table.setViewName(starViewName);
            proc.setString("analytic_view_name", analyticViewName);
            proc.setString("dimension_alias", dimAlias);
            proc.setString("view_name", starViewName);
            proc.execute();
            // The table is kept only if the procedure ran without throwing; each call to this
            // method appends to the existing list.
            this.starViews.add(table);
          }
        }
      }
    }
  }

  public void generateTables(Connection connection, String analyticViewName) throws SQLException {
    generateStarView(connection, analyticViewName);
    generateFactView(connection, analyticViewName);
  }

  /**
   * get the all views including the star views and fact view
   * 
   * @return return all views(star views and fact view)
   */
  public List<Table> getAllViews() {
    // A fresh list on each call, so adding to or removing from it leaves this object's list
    // unchanged, but it holds the same Table objects; the fact view is always last.
    List<Table> allViews = new ArrayList<>(starViews);
    allViews.add(factView);
    return allViews;
  }

  public Table getFactView() {
    return factView;
  }

  public List<Table> getStarViews() {
    // Returns the live list, so callers' changes affect this object.
    return starViews;
  }

  public Table getTableByAlias(String name) {
    // Only star views are searched, so the fact view's alias never matches; name must be non-null
    // or equalsIgnoreCase throws.
    for (Table table : getStarViews()) {
      if (name.equalsIgnoreCase(table.getTableAlias())) {
        return table;
      }
    }
    return null;
  }

  /**
   * get table by view name
   * 
   * @param name the view name want to get
   * @return return the table with view name.
   */
  public Table getTableByViewName(String name) {
    // The first case-insensitive match wins, with star views checked before the fact view.
    for (Table table : getAllViews()) {
      if (name.equalsIgnoreCase(table.getViewName())) {
        return table;
      }
    }
    return null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((factView == null) ? 0 : factView.hashCode());
    result = prime * result + ((starViews == null) ? 0 : starViews.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "Tables [starViews=" + starViews + ", factView=" + factView + "]";
  }

  private String getShortAVName(String avName) {
    // Greedy match removes everything from the last "_HCUBE" to the end, e.g. "A_HCUBE_B_HCUBE1"
    // becomes "A_HCUBE_B"; names without "_HCUBE" are returned unchanged.
    return avName.replaceFirst("(.*)(?:_HCUBE.*)$", "$1");
  }
}
