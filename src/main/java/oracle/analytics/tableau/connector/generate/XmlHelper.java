/*
 * Builds a Tableau-style data source XML document by filling placeholders in a template resource
 * with text derived from the Tables model and the ConnectionHelper. The constructor loads every
 * view's columns up front, numbering the views from 1. Callers may call setRelationships and
 * setDrill before execute, and execute then runs a fixed chain of placeholder substitutions over
 * the template lines and writes the joined result. Each substitution joins the lines into one
 * string, replaces every occurrence of its key and splits the string back into lines, so inserted
 * text may span several lines.
 */
package oracle.analytics.tableau.connector.generate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.analytics.tableau.connector.generate.model.Relationship;
import oracle.analytics.tableau.connector.generate.model.Table;
import oracle.analytics.tableau.connector.generate.model.Tables;

public class XmlHelper {
	Properties properties;
	/**
	 * Stays null until setRelationships is called, and addRelationships treats null the same as an
	 * empty list.
	 */
	List<Relationship> relationships;
	Tables tables;
	private final ConnectionHelper connHelper;

	public XmlHelper(Tables tables, ConnectionHelper connHelper) throws SQLException {
		this.connHelper = connHelper;
		this.tables = tables;
		this.relationships = null;
		int ordinal = 0;
		for (Table table : tables.getAllViews()) {
			// Pre-increment gives the first view ordinal 1, the second 2 and so on. The fetched
			// columns are appended to each table's own column list.
			table.getColumns().addAll(connHelper.getColumns(table, tables, ++ordinal));
		}
	}

	/**
	 * Each of these three builders works over the same tables, and each fills exactly one
	 * placeholder.
	 */
	public List<String> addColumns(List<String> text) {
		ColumnBuilder builder = new ColumnBuilder(tables);
		return replace(text, "{columns}", builder.addColumns());
	}

	public List<String> addMaps(List<String> text) {
		ColumnBuilder builder = new ColumnBuilder(tables);
		return replace(text, "{maps}", builder.createMaps());
	}

	public List<String> addMetadataRecords(List<String> text) {
		ColumnBuilder builder = new ColumnBuilder(tables);
		return replace(text, "{metadata-records}", builder.addMetadataRecords());
	}

	/**
	 * Emits one object element per view, with the view name as caption and the view GUID as id,
	 * bound to the generated connection id and the qualified [schema].[view] table.
	 */
	public List<String> addObject(List<String> text) throws Exception {
		final List<String> object = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (Table table : tables.getAllViews()) {
			sb.setLength(0);
			sb.append("\t  <object caption='").append(table.getViewName()).append("'").append(" id='").append(table.getViewGUID()).append("'").append(">");
			object.add(sb.toString());
			object.add("\t\t<properties context=''>");
			sb.setLength(0);
			sb.append("\t\t  <relation").append(" connection='").append(connHelper.getJdbcGuid()).append("'").append(" name='").append(table.getViewName())
					.append("'");
			sb.append(" table='[").append(connHelper.getSchemaName()).append("].[").append(table.getViewName()).append("]'").append(" type='table' />");
			object.add(sb.toString());
			object.add("\t\t</properties >");
			object.add("\t  </object>");
		}
		// The key includes a leading space, so only an occurrence preceded by a space is replaced,
		// and that space is replaced too.
		return replace(text, " {objects}", object);
	}

	public List<String> addRelation(List<String> text) throws Exception {
		List<String> relations = new ArrayList<String>();
		// Throws IndexOutOfBoundsException when there are no star views. The first star view is
		// written with the ".false" marker, and every view then follows with ".true".
		Table falseTable = tables.getStarViews().get(0);
		String schema = connHelper.getSchemaName();
		StringBuilder sb = new StringBuilder();
		sb.append("\t<").append("_.fcp.").append("ObjectModelEncapsulateLegacy.false").append("...relation").append(" connection='")
				.append(connHelper.getJdbcGuid()).append("'");
		sb.append(" name='").append(falseTable.getViewName()).append("'").append(" table='[").append(schema).append("].[").append(falseTable.getViewName())
				.append("]'").append(" type='table' />");
		relations.add(sb.toString());

		for (Table table : tables.getAllViews()) {
			sb.setLength(0);
			sb.append("\t<").append("_.fcp.").append("ObjectModelEncapsulateLegacy.true").append("...relation").append(" connection='")
					.append(connHelper.getJdbcGuid()).append("'");
			sb.append(" name='").append(table.getViewName()).append("'").append(" table='[").append(schema).append("].[").append(table.getViewName())
					.append("]'").append(" type='table' />");
			relations.add(sb.toString());
		}
		return replace(text, "{relation}", relations);

	}

	/**
	 * Adds one table-typed column line per view, named after the view GUID.
	 */
	public List<String> addTableType(List<String> text) {
		final ArrayList<String> types = new ArrayList<String>();
		for (Table table : tables.getAllViews()) {
			StringBuilder sb = new StringBuilder();
			sb.append("  <").append("_.fcp.").append("ObjectModelTableType.true").append("...column").append(" caption='").append(table.getViewName())
					.append("'");
			sb.append(" datatype='table'").append(" name='[__tableau_internal_object_id__].[").append(table.getViewGUID()).append("]'")
					.append(" role='measure' type='quantitative' />");
			types.add(sb.toString());
		}
		return replace(text, "{tableType}", types);
	}

	/**
	 * Build the Data Source XML and write it out
	 * 
	 * @param writer - destination of the XML text
	 * @throws Exception
	 */
	public void execute(PrintWriter writer) throws Exception {
		save(buildDataSourceXml(), writer);
	}

	// load template
	public List<String> load() throws Exception {
		// If the resource is absent, getResourceAsStream returns null and creating the reader
		// fails with a NullPointerException. Lines are decoded in the platform default charset.
		List<String> lines = new ArrayList<String>();
		InputStream is = getClass().getResourceAsStream("/com/oracle/generate/template.xml");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			for (String line; (line = br.readLine()) != null;) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Every line gets a separator, including the last one, so ["a","b"] becomes "a\nb\n" on Unix.
	 */
	public String plainText(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append(System.lineSeparator());
		}
		return sb.toString();
	}

	public List<String> replace(List<String> text, String key, List<String> replaced) {
		return replace(text, key, plainText(replaced));
	}

	/**
	 * String.replace swaps every literal occurrence of the key and does not treat it as a regular
	 * expression. A key that does not occur leaves the text unchanged apart from the line round
	 * trip.
	 */
	public List<String> replace(List<String> text, String key, String replaced) {
		String plain = plainText(text);
		plain = plain.replace(key, replaced);
		return toList(plain);
	}
	
	public void setDrill(String avName) throws Exception{
		connHelper.getDrillPath(tables, avName);
	}
	
	public void setRelationships(String avName) throws Exception{
		this.relationships = connHelper.getRelationships(tables,avName);
	}

	public List<String> toList(String line) {
		List<String> lines = new ArrayList<String>();
		// split drops trailing empty strings, so the separator plainText adds after the last line
		// yields no extra line, but blank lines at the end of the template are lost.
		String[] parts = line.split(System.lineSeparator());
		for (String string : parts) {
			lines.add(string);
		}
		return lines;
	}

	/**
	 * A null URL or user name falls back to a fixed caption. Both {jdbcCaption} and {jdbcUrl} get
	 * the same URL, and the replacements run in order, so a value containing a later key would be
	 * replaced as well.
	 */
	public List<String> updateConnection(List<String> lines) throws Exception {
		String url = connHelper.getUrl();
		url = (url == null) ? "JDBC Url" : url;
		lines = replace(lines, "{jdbcCaption}", url);
		lines = replace(lines, "{jdbcUrl}", url);
		lines = replace(lines, "{jdbcGuid}", connHelper.getJdbcGuid());
		lines = replace(lines, "{schema}", connHelper.getSchemaName());

		String userName = connHelper.getUserName();
		userName = (userName == null) ? "User Name" : userName;
		lines = replace(lines, "{UserName}", userName);
		lines = replace(lines, "{jdbcProperties}", connHelper.getJdbcProperties());
		return lines;
	}
	
	/**
	 * Each non-empty hierarchy list becomes a drill-path element named by the hierarchy, with one
	 * field per column in list order. Empty lists are skipped.
	 */
	private List<String> addDrill(List<String> text){
		List<String> drill = new ArrayList<String>();
		for(Table table:tables.getAllViews()) {
			Map<String,ArrayList<String>> drills = table.getDrills();
			 for(final Map.Entry<String,ArrayList<String>> entry:drills.entrySet()) {
				 if(!entry.getValue().isEmpty()) {
					ArrayList<String> path = new ArrayList<String>();
				 	path.add("\t<drill-path"+" name='"+entry.getKey()+"'>");
				 	for(String columnName:entry.getValue()) {
					path.add("\t  <field>["+columnName+"]</field>");
				 	}
				 	path.add("\t </drill-path>");
				 	drill.addAll(path);
				 }
			 }
			}
		return replace(text, "{drill}", drill);
	}
	
	private List<String> addRelationships(List<String> text){
		// The placeholder is cleared rather than left in the output when there is nothing to add.
		if(this.relationships == null || this.relationships.isEmpty())
			 return replace(text, "{relationships}", "");
		ArrayList<String> relations = new ArrayList<String>();
		
		// Each relationship becomes an equality between its two columns, and its endpoints point
		// at the two tables' GUIDs.
		for(Relationship relationship:this.relationships) {
			relations.add("\t  <relationship>");
			relations.add("\t\t<expression op='='>");
			relations.add("\t\t  <expression op='["+relationship.getFirstColumn()+"]' />");
			relations.add("\t\t  <expression op='["+relationship.getSecondColumn()+"]' />");
			relations.add("\t\t</expression>");
			relations.add("\t\t<first-end-point object-id='"+relationship.getFirstTable()+"' />");
			relations.add("\t\t<second-end-point object-id='"+relationship.getSecondTable()+"' />");
			relations.add("\t  </relationship>");
		}
		return replace(text, "{relationships}", relations);
	}

	/**
	 * Build the Data Source XML from the template
	 * 
	 * @return lines of the Data Source XML
	 * @throws Exception
	 */
	private List<String> buildDataSourceXml() throws Exception {
		// Each step replaces only its own key, so the order matters only when inserted text
		// contains another step's key. updateConnection runs last so that connection placeholders
		// in earlier inserted text are filled too.
		List<String> text = load();
		text = addMetadataRecords(text);
		text = addMaps(text);
		text = addTableType(text);
		text = addObject(text);
		text = addColumns(text);
		text = addRelation(text);
		text = addDrill(text);
		text = addRelationships(text);
		text = updateConnection(text);
		return text;
	}

	/**
	 * Flushes but does not close the writer, which stays owned by the caller.
	 */
	private void save(List<String> text, PrintWriter writer) {
		writer.write(plainText(text));
		writer.flush();
	}
}
