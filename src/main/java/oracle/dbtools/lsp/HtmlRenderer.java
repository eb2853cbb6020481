/*
 * Renders a JDBC result set as a standalone HTML page: a fixed head with styles and a row-filter
 * script, a header row of escaped column names, then one table row per fetched record with every
 * cell text escaped. Rows go into a tbody with id data, which the embedded script filters. Each
 * cell carries its column name in a data-label attribute, which the narrow-screen styles show as a
 * label beside the value. At most 10,000 rows are written, and the inherited jsCallback runs for
 * each row before the silent flag is checked.
 */
package oracle.dbtools.lsp;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import oracle.dbtools.raptor.utils.DataTypesUtil;

class HtmlRenderer extends GridRenderer {
	/**
	 * Ends with an opened table, header section and header row, so render must append the th cells
	 * and close them itself. Typing in the search box calls delayedSearch, which restarts a 500 ms
	 * timer on each key so that search runs only once typing pauses; search then shows or hides
	 * each row of the data tbody by its text.
	 */
	final static String prolog="<!DOCTYPE html>\n"  + 
			"<html>\n" + 
			"\n" + 
			"<head>\n" + 
			"  <meta charset='Cp1252'>\n" + 
			"  \n" + 
			"  <title>Result Data</title>\n" + 
			"  \n" + 
			"  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" + 
			"\n" + 
			"  \n" + 
			"  <style>\n" + 
			"  * { \n" + 
			"    margin: 0; \n" + 
			"    padding: 0; \n" + 
			"  }\n" + 
			"  body { \n" + 
			"    font: 14px/1.4 Palatino, Serif; \n" + 
			"  }\n" + 
			"  \n" + 
			"  /* \n" + 
			"  Generic Styling, for Desktops/Laptops \n" + 
			"  */\n" + 
			"  table { \n" + 
			"    width: 100%; \n" + 
			"    border-collapse: collapse; \n" + 
			"  }\n" + 
			"  /* Zebra striping */\n" + 
			"  tr:nth-of-type(odd) { \n" + 
			"    background: #eee; \n" + 
			"  }\n" + 
			"  th { \n" + 
			"    background: #333; \n" + 
			"    color: white; \n" + 
			"    font-weight: bold; \n" + 
			"  }\n" + 
			"  td, th { \n" + 
			"    padding: 6px; \n" + 
			"    border: 1px solid #9B9B9B; \n" + 
			"    text-align: left; \n" + 
			"  }\n" + 
			"  @media \n" + 
			"  only screen and (max-width: 760px),\n" + 
			"  (min-device-width: 768px) and (max-device-width: 1024px)  {\n" + 
			"    table, thead, tbody, th, td, tr { display: block; }\n" + 
			"    thead tr { position: absolute;top: -9999px;left: -9999px;}\n" + 
			"    tr { border: 1px solid #9B9B9B; }\n" + 
			"    td { border: none;border-bottom: 1px solid #9B9B9B; position: relative;padding-left: 50%; }\n" + 
			"    \n" + 
			"    td:before { position: absolute;top: 6px;left: 6px;width: 45%; padding-right: 10px; white-space: nowrap;}\n" + 
			"    \n" + 
			"    /*\n" + 
			"    Label the data\n" + 
			"    */\n" + 
			"td:before { content: attr(data-label); }\n" + 
			"  }\n" + 
			"  \n" + 
			"  /* Smartphones (portrait and landscape) ----------- */\n" + 
			"  @media only screen\n" + 
			"  and (min-device-width : 320px)\n" + 
			"  and (max-device-width : 480px) {\n" + 
			"    body { \n" + 
			"      padding: 0; \n" + 
			"      margin: 0; \n" + 
			"      width: 320px; }\n" + 
			"    }\n" + 
			"  \n" + 
			"  /* iPads (portrait and landscape) ----------- */\n" + 
			"  @media only screen and (min-device-width: 768px) and (max-device-width: 1024px) {\n" + 
			"    body { \n" + 
			"      width: 495px; \n" + 
			"    }\n" + 
			"  }\n" + 
			"  \n" + 
			"  </style>\n" + 
			"  <!--<![endif]-->\n" + 
			"<script type=\"text/javascript\">\n" + 
			"\n" + 
			"function search(){\n" + 
			"  \n" + 
			"  var s = document.getElementById('search').value;\n" + 
			"\n" + 
			"  rows = document.getElementById('data').getElementsByTagName('TR');\n" + 
			"  for(var i=0;i<rows.length;i++){\n" + 
			"    if ( rows[i].textContent.indexOf(s)>0  || s.length==0 ) {\n" + 
			"\t  rows[i].style.display ='';\n" + 
			"    } else {\n" + 
			"      rows[i].style.display ='none';\n" + 
			"    }\n" + 
			"  }\n" + 
			"}\n" + 
			"\n" + 
			"\n" + 
			"var timer;\n" + 
			"function delayedSearch() {\n" + 
			"\tclearTimeout(timer);\n" + 
			"\tconsole.log('delay-ing')\n" + 
			"    timer = setTimeout(function () {\n" + 
			"\t\tconsole.log('delay-running')\n" + 
			"\t\tsearch();\n" + 
			"    }, 500);\n" + 
			"  }" + 
			"</script>\n" + 
			"</head>\n" + 
			"\n" + 
			"<body>\n" + 
			"<div><input type=\"text\" size=\"30\" maxlength=\"1000\" value=\"\" id=\"search\" onkeyup=\"delayedSearch();\" /><input type=\"button\" value=\"Go\" onclick=\"search();\"/> </div>\n<table><thead><tr>";

	public HtmlRenderer(BackgroundParser parser, OutputStream send) {
		super(parser, send);
	}
	
	@Override
	public String render(ResultSet rs, Connection conn) throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		// Starts from the prolog so the page head comes first and the header cells land inside its
		// open row.
		StringBuilder ret = new StringBuilder(prolog);
		int cols = rsmd.getColumnCount();
		String columnNames[] = new String[cols];
		for (int i = 1; i <= cols; i++)
			columnNames[i - 1] = rsmd.getColumnName(i);
		boolean isEvenCol = true;
		for(int i=0;i<columnNames.length;i++) {
			ret.append("<th>");
			ret.append(escapeHtml(columnNames[i]));
			ret.append("</th>\n");
			isEvenCol = !isEvenCol;
		}
		// Closes the header and opens the tbody whose id, data, is the element the page script
		// looks up.
		ret.append("</tr></thead>\r\n<tbody id=\"data\">\r\n\n");
		int line = 0;
		// rs.next() runs before the counter check, so when more than 10,000 rows exist the
		// 10,001st is fetched but not written; line is already 1 for the first row when it is
		// passed to jsCallback.
		while (rs.next() && line++ < 10_000) {
			jsCallback(rs, conn,line);
			// In silent mode rows are still fetched and passed to jsCallback, but they produce no
			// markup.
			if(isSilent) continue;
			ret.append("<tr>\n");
			for (int col = 0; col < columnNames.length; col++) {
				Object obj = rs.getObject(col + 1);
				String text = DataTypesUtil.stringValueChecked(obj, conn);
				// The column name is escaped here too because it sits inside a double-quoted
				// attribute, where an unescaped quote would end the value.
				ret.append("<td data-label=\"").append(escapeHtml(columnNames[col])).append("\">");
				ret.append(escapeHtml(text));
				ret.append("</td>");
			}
			ret.append("</tr>\n");
		}
		if(isSilent) ret.append("... (silent mode)\n");
		ret.append("</tbody></table><!-- SQL:\nselect * from ...--></body></html>");
		return ret.toString();
	}

	/**
	 * Replaces the five characters with HTML meaning by entities, e.g. a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;; null returns null, which StringBuilder.append writes as the text null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
