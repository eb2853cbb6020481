/*
 * Builds a JSON document with one result holding a columns object, which maps each column name to
 * its type name, and an items array with one object per row, up to 10,000 rows. In silent mode the
 * built text is dropped and a fixed one-line JSON answer is returned.
 */
package oracle.dbtools.lsp;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.parser.json.Util;
import oracle.dbtools.raptor.utils.DataTypesUtil;

class JsonRenderer extends GridRenderer {

	public JsonRenderer(BackgroundParser parser, OutputStream send) {
		super(parser, send);
	}
	
	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder ret = new StringBuilder("{\"results\":[{\"columns\":[{");
		int cols = rsmd.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			if(1<i)ret.append(",");
			ret.append('"' + rsmd.getColumnName(i) + '"' + ':');
			ret.append('"' + rsmd.getColumnTypeName(i) + '"');
		}
		ret.append("}],\"items\":\n[\n");
		int line = 0;
		while (rs.next() && line++ < 10_000) {
			jsCallback(rs, conn,line);
			if(isSilent) continue;
			// line is already 1 for the first row, so a comma comes before every later row.
			if(1<line) ret.append(",");
			ret.append("{");
			for (int i = 1; i <= cols; i++) {
				if(1<i) ret.append(",");
				Object obj = rs.getObject(i);
				String text = DataTypesUtil.stringValueChecked(obj, conn);
				ret.append('"' + rsmd.getColumnName(i) + '"' + ':');
				// Null becomes JSON null, Number values go out bare as their text, and anything
				// else is passed through Util.sugarcoatText and quoted.
				ret.append(obj == null ? "null" : obj instanceof Number ? text : '"' + Util.sugarcoatText(text) + '"');
			}
			ret.append("}\n");
		}
		ret.append("]}]}\n");
		if(isSilent) return "{\"json\": \"silent mode\"}\n";
		return ret.toString();
	}

}
