/*
 * Renders a JDBC result set as CSV: a header row of column names, then up to 10000 data rows. Each
 * value is formatted through DataTypesUtil and quoted only when needed. The per-row script
 * callback runs before each row, and silent mode keeps the header but drops the rows.
 */
package oracle.dbtools.lsp;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class CsvRenderer extends GridRenderer {

	public CsvRenderer(BackgroundParser parser, OutputStream send) {
		super(parser, send);
	}

	/**
	 * Quotes a value only when it contains a comma, quote, CR or LF, and doubles inner quotes: a"b
	 * becomes "a""b". A null is returned as is, so concatenation prints it as "null".
	 */
	private static String csvField(String s) {
		if (s == null || (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0))
			return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}

	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder ret = new StringBuilder();
		
		int cols = rsmd.getColumnCount();
		for (int i = 1; i <= cols; i += 1)
			ret.append((1 < i ? "," : "") + rsmd.getColumnName(i));
		ret.append("\n");
		
		int line = 0;
		// rs.next() runs before the limit check, so the 10001st row is fetched but not rendered.
		// The counter passed to the callback starts at 1.
		while (rs.next() && line++ < 10000) {
			// Runs for every row even in silent mode. The script can see this renderer through the
			// "renderer" global.
			jsCallback(rs, conn, line);
			
			if (isSilent)
				continue;
			
			for (int i = 1; i <= cols; i += 1) {
				Object o1 = rs.getObject(i);
				String s = DataTypesUtil.stringValueChecked(o1, conn);
				ret.append((1 < i ? "," : "") + csvField(s));
			}
			ret.append("\n");
		}
		if (isSilent)
			ret.append("... (silent mode)\n");
		
		return ret.toString();
	}	
}
