/*
 * Reads JDBC and Oracle data dictionary metadata through one connection to feed the connector
 * generator: column lists per view, drill paths and key relationships for a named analytic view,
 * and connection details such as URL, user, schema and driver properties. A random "genericjdbc."
 * identifier is made once in the constructor, and getJdbcGuid returns that same value for the
 * object's whole life. A URL counts as wallet-based when it does not match host, port and service
 * form, and that decision changes what getUrl and getJdbcProperties return. Every call uses the
 * connection passed in, which must stay open while this helper is used.
 */
package oracle.analytics.tableau.connector.generate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oracle.analytics.tableau.connector.generate.model.ColumnMetadata;
import oracle.analytics.tableau.connector.generate.model.Relationship;
import oracle.analytics.tableau.connector.generate.model.Table;
import oracle.analytics.tableau.connector.generate.model.Tables;

public class ConnectionHelper {
	Connection connection;
	private String jdbcGuid;

	public ConnectionHelper(Connection connection) {
		this.connection = connection;
		generateGuid();
	}

	/**
	 * Lists all columns of the view in the connection's current schema. When tables.containColumn
	 * reports the name, the alias gets the table alias and "$$" in front, so table alias "SALES"
	 * with column "ID" gives "SALES$$ID". A record equal to one already collected is skipped, and
	 * every record gets the same ordinal.
	 */
	public ArrayList<ColumnMetadata> getColumns(Table table, Tables tables, int ordinal) throws SQLException {
		ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
		DatabaseMetaData metadata = connection.getMetaData();

		try (ResultSet columnsRS = metadata.getColumns(null, getSchemaName(), table.getViewName(), null)) {
			while (columnsRS.next()) {
				String columnName = columnsRS.getString(COLUMN_NAME);
				int dataType = columnsRS.getInt(DATA_TYPE);
				String typeName = columnsRS.getString(TYPE_NAME);
				int columnSize = columnsRS.getInt(COLUMN_SIZE);
				int decimalDigits = columnsRS.getInt(DECIMAL_DIGITS);
				int numPrec = columnsRS.getInt(NUM_PREC_RADIX);
				String nullable = columnsRS.getString(IS_NULLABLE);
				int charLen = columnsRS.getInt(CHAR_OCTET_LENGTH);
				// getShort returns 0 for a SQL NULL, so a missing source type is boxed as 0 rather
				// than null.
				Short surceType = columnsRS.getShort(SOURCE_DATA_TYPE);

				String columnAlias = tables.containColumn(columnName) ? table.getTableAlias() + NAME_SEPARATOR + columnName : columnName;
				ColumnMetadata record = new ColumnMetadata(table, columnName, columnAlias, dataType, typeName, columnSize, decimalDigits, numPrec,
						nullable, charLen, surceType, ordinal);
				if (!columns.contains(record))
					columns.add(record);
			}
		}
		return columns;
	}
	
	/**
	 * Runs DRILL_QUERY for the analytic view and adds each row's key attribute to the table with
	 * that dimension alias, filed under the hierarchy alias. Rows arrive sorted by dimension,
	 * hierarchy and level order, so each hierarchy's attributes are added top level first.
	 */
	public void getDrillPath(Tables tables,String avName) throws Exception{
		try (PreparedStatement ps = connection.prepareStatement(DRILL_QUERY)) {
			ps.setString(1, avName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String dimAlias = rs.getString("DIMENSION_ALIAS");
					String hierAlias = rs.getString("HIER_ALIAS");
					String attrName = rs.getString("ATTRIBUTE_NAME");
					Table table = tables.getTableByAlias(dimAlias);
					table.setDrill(hierAlias, attrName);
				}
			}
		}
	}

	public String getJdbcGuid() {
		return jdbcGuid;
	}

	/**
	 * For wallet URLs, returns jdbcproperties='oracle.net.wallet_location=$TNS_ADMIN' with
	 * "$TNS_ADMIN" written literally, not expanded. Otherwise it returns an empty string, which
	 * clears the template placeholder.
	 */
	public String getJdbcProperties() {
		if (isWallet()) {
			final String WALLET_LOCATION_PROPERTY = "oracle.net.wallet_location";
			StringBuilder sb = new StringBuilder();
			sb.append("jdbcproperties='").append(WALLET_LOCATION_PROPERTY).append("=").append("$TNS_ADMIN").append("'");
			return sb.toString();
		}
		return "";
	}

	public String getJdbcUrl() {
		try {
			return connection.getMetaData().getURL();
		} catch (SQLException e) {
			// Wrapped unchecked so that getUrl and isWallet need not declare SQLException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * For each key row, rows whose key table alias is not the fact view's alias (compared ignoring
	 * case) are skipped, and so are rows whose dimension column is not found. The first fact
	 * column ending with the key column and starting with "FACT_" or the dimension alias is then
	 * paired with it. For example, key "PROD_ID" and dimension alias "PRODUCT" pair with fact
	 * column "FACT_PROD_ID".
	 */
	public List<Relationship> getRelationships(Tables tables,String avName) throws SQLException {
		List<Relationship> relations = new ArrayList<Relationship>();
		try (PreparedStatement ps = connection.prepareStatement(
				"select DIMENSION_ALIAS, AV_KEY_TABLE_ALIAS, AV_KEY_COLUMN, REF_DIMENSION_ATTR from sys.user_analytic_view_keys where ANALYTIC_VIEW_NAME=?")) {
			ps.setString(1, avName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String dimName = rs.getString(1);
					String mesName = rs.getString(2);
					String mesColumn = rs.getString(3);
					String dimColumn = rs.getString(4);
					Table secondTable = tables.getTableByAlias(dimName);
					Table firstTable;
					if(tables.getFactView().getTableAlias().equalsIgnoreCase(mesName))
						firstTable = tables.getFactView();
					else continue;
					ColumnMetadata secondRecord = secondTable.getColumn(dimColumn);
					if(secondRecord == null)continue;
					for(ColumnMetadata record: firstTable.getColumns()) {
						if(record.getColumnName().endsWith(mesColumn)) {
							if (record.getColumnName().startsWith("FACT_") || record.getColumnName().startsWith(secondTable.getTableAlias())) {
								relations.add(new Relationship(record.getColumnAlias(),firstTable.getViewGUID(), secondRecord.getColumnAlias(), secondTable.getViewGUID()));
								break;
							}
						}
					}
				}
			}
		}
		return relations;
	}

	/**
	 * Also serves as the schema pattern in getColumns and as the schema qualifier in the generated
	 * XML.
	 */
	public String getSchemaName() throws SQLException {
		return connection.getSchema();
	}

	// return URL for Wallet else whole URL
	public String getUrl() {
		String url = getJdbcUrl();
		if (isWallet()) {
			// Keeps the leading run of word characters, ':', '@' and '/' and drops everything from
			// the first other character on. For example "jdbc:oracle:thin:@mydb_high?TNS_ADMIN=/w"
			// becomes "jdbc:oracle:thin:@mydb_high".
			return url.replaceFirst(WALLET_PATTERN, "$1");
		}
		return url;
	}

	public String getUserName() throws SQLException {
		return connection.getMetaData().getUserName();
	}

	/**
	 * Yields "genericjdbc." followed by 28 characters drawn from the 36 lowercase letters and
	 * digits, 40 characters in all.
	 */
	private void generateGuid() {
		StringBuilder sb = new StringBuilder();
		sb.append("genericjdbc.");
		Random random = new Random();
		for (int i = 0; i < 28; i++) {
			sb.append(dictionary.charAt(random.nextInt(dictionary.length())));
		}
		jdbcGuid = sb.toString();
	}

	private boolean isWallet() {
		String url = getJdbcUrl();
		boolean isOracle = url.matches(ORACLE_PATTERN);
		return !isOracle;
	}

	final String ORACLE_PATTERN = "(?:.+)@(.+):(\\d+)[:/](.+)";
	final String WALLET_PATTERN = "([\\w:@/]*)(?:[?]?)(?:.*)";

	private static final String COLUMN_NAME = "COLUMN_NAME";
	private static final String DATA_TYPE = "DATA_TYPE";
	private static final String TYPE_NAME = "TYPE_NAME";
	private static final String COLUMN_SIZE = "COLUMN_SIZE";
	private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
	private static final String NUM_PREC_RADIX = "NUM_PREC_RADIX";
	private static final String IS_NULLABLE = "IS_NULLABLE";
	private static final String CHAR_OCTET_LENGTH = "CHAR_OCTET_LENGTH";
	private static final String SOURCE_DATA_TYPE = "SOURCE_DATA_TYPE";
	private static final String NAME_SEPARATOR = "$$";
	private static final String dictionary = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Joins each analytic view level to its dimension and to the KEY-role attributes of that
	 * level. The single bind parameter is the analytic view name.
	 */
	private static final String DRILL_QUERY = "select a.dimension_alias, a.hier_alias, b.attribute_name " + "from sys.user_analytic_view_levels a "
			+ "join sys.user_analytic_view_dimensions d " + "on d.analytic_view_name = a.analytic_view_name " + "and d.dimension_alias = a.dimension_alias "
			+ "join sys.user_attribute_dim_level_attrs b " + "on a.level_name = b.level_name " + "and b.dimension_name = d.dimension_name " + "and a.analytic_view_name = ? "
			+ "where b.role = 'KEY' " + "order by a.dimension_alias, a.hier_alias, a.order_num";

}
