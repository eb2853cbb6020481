/*
 * Builds the column sections of a data source as lists of text lines, one list per public method.
 * Each public method walks every column of every view from tables.getAllViews in the same order.
 * localType maps a java.sql.Types code to a local type name. isMeasure uses that name and the
 * column's view to decide between measure and dimension, which sets the aggregation in the
 * metadata records and the role and type in the column declarations. The maps pair each alias with
 * its view-qualified column.
 */
package oracle.analytics.tableau.connector.generate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.analytics.tableau.connector.generate.model.ColumnMetadata;
import oracle.analytics.tableau.connector.generate.model.Table;
import oracle.analytics.tableau.connector.generate.model.Tables;

/**
 * The data source lines for the columns of the views: their metadata records, the map of each
 * alias to its view column, and the column declarations (numbers of the fact view are measures).
 */
public class ColumnBuilder {
	private final Tables tables;

	public ColumnBuilder(Tables tables) {
		this.tables = tables;
	}

	/**
	 * Example: NUMERIC gives "real" and TIMESTAMP gives "datetime"; any unlisted code, such as
	 * VARCHAR or CLOB, falls through to "string".
	 */
	private static String localType(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return "integer";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return "real";
		case Types.DATE:
			return "date";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "datetime";
		case Types.BOOLEAN:
		case Types.BIT:
			return "boolean";
		default:
			return "string";
		}
	}

	/**
	 * The view is compared by identity, so an INTEGER column of a dimension view is never a
	 * measure.
	 */
	private boolean isMeasure(ColumnMetadata column) {
		String type = localType(column.getDataType());
		return column.getTable() == tables.getFactView() && (type.equals("integer") || type.equals("real"));
	}

	public List<String> addMetadataRecords() {
		List<String> lines = new ArrayList<>();
		for (Table table : tables.getAllViews()) {
			for (ColumnMetadata column : table.getColumns()) {
				lines.add("\t  <metadata-record class='column'>");
				lines.add("\t\t<remote-name>" + column.getColumnName() + "</remote-name>");
				lines.add("\t\t<remote-type>" + column.getDataType() + "</remote-type>");
				lines.add("\t\t<local-name>[" + column.getColumnAlias() + "]</local-name>");
				lines.add("\t\t<parent-name>[" + table.getViewName() + "]</parent-name>");
				lines.add("\t\t<remote-alias>" + column.getColumnName() + "</remote-alias>");
				lines.add("\t\t<ordinal>" + column.getOrdinal() + "</ordinal>");
				lines.add("\t\t<local-type>" + localType(column.getDataType()) + "</local-type>");
				// Measures are summed; every other column is counted.
				lines.add("\t\t<aggregation>" + (isMeasure(column) ? "Sum" : "Count") + "</aggregation>");
				lines.add("\t\t<precision>" + column.getColumnSize() + "</precision>");
				lines.add("\t\t<scale>" + column.getDecimalDigits() + "</scale>");
				// The element is false only when nullable is "NO" in any case; "YES", an empty
				// string or null all give true.
				lines.add("\t\t<contains-null>" + !"NO".equalsIgnoreCase(column.getNullable()) + "</contains-null>");
				lines.add("\t\t<remote-type-name>" + column.getTypeName() + "</remote-type-name>");
				// The id is the view name plus a random suffix fixed per Table instance, so it
				// differs between runs.
				lines.add("\t\t<object-id>[" + table.getViewGUID() + "]</object-id>");
				lines.add("\t  </metadata-record>");
			}
		}
		return lines;
	}

	public List<String> createMaps() {
		List<String> lines = new ArrayList<>();
		for (Table table : tables.getAllViews()) {
			for (ColumnMetadata column : table.getColumns()) {
				// The key matches the local-name written in the metadata records, and the value
				// matches their parent-name and remote-name.
				lines.add("\t  <map key='[" + column.getColumnAlias() + "]' value='[" + table.getViewName() + "].["
						+ column.getColumnName() + "]' />");
			}
		}
		return lines;
	}

	public List<String> addColumns() {
		List<String> lines = new ArrayList<>();
		for (Table table : tables.getAllViews()) {
			for (ColumnMetadata column : table.getColumns()) {
				boolean measure = isMeasure(column);
				// A measure is declared quantitative; every other column is a nominal dimension.
				lines.add("  <column datatype='" + localType(column.getDataType()) + "' name='["
						+ column.getColumnAlias() + "]' role='" + (measure ? "measure" : "dimension") + "' type='"
						+ (measure ? "quantitative" : "nominal") + "' />");
			}
		}
		return lines;
	}
}
