/*
 * Turns each fetched row into one INSERT statement into QUERY_OUTPUT that lists every column name
 * and the row's values as text, up to 10,000 rows; in silent mode rows only go to jsCallback and a
 * comment line is returned.
 */
package oracle.dbtools.lsp;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class InsertRenderer extends GridRenderer {
	
	
	public InsertRenderer(BackgroundParser parser, OutputStream send) {
		super(parser, send);
	}
	
	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		StringBuilder ret = new StringBuilder();
		final int cols = rsmd.getColumnCount();
		int line = 0;
		while (rs.next() && line++ < 10_000) {
			jsCallback(rs, conn,line);
			if(isSilent) continue;
			ret.append("Insert into QUERY_OUTPUT (");
			for (int i = 1; i <= cols; i++)
				ret.append((1 < i ? "," : "") + rsmd.getColumnName(i));
			ret.append(") values (");
			for (int i = 1; i <= cols; i++) {
				Object obj = rs.getObject(i);
				String text = DataTypesUtil.stringValueChecked(obj, conn);
				// SQL NULL stays an unquoted NULL; any other value is quoted as a string with
				// inner quotes doubled, so O'Brien becomes 'O''Brien'.
				String value = obj == null ? "NULL" : "'"+text.replace("'", "''")+"'";
				ret.append((1 < i ? "," : "") + value);
			}
			ret.append(");");
			ret.append("\n");
		}
		if(isSilent) ret.append("--(silent mode)\n");
		return ret.toString();
	}

}
