/*
 * Base for result set renderers. It holds the owning parser and the output stream, and runs an
 * optional script against each row through the Arbori program's engine. Script failures are
 * reported as diagnostics on jsNode. factory maps a format name to a concrete renderer.
 */
package oracle.dbtools.lsp;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.scripting.GlobalMap;

public abstract class GridRenderer {

	protected BackgroundParser parser;
	protected OutputStream send;
	public ParseNode jsNode; // node carrying the javascript code for error handling purposes
	/**
	 * When true, subclasses skip writing rows.
	 */
	public boolean isSilent = false;
	/**
	 * Script source run for each row; null disables the callback.
	 */
	public String jsCallback = null;
	
	public GridRenderer(BackgroundParser parser, OutputStream send) {
		this.parser = parser;
		this.send = send;
	}

	public abstract String render(ResultSet rs, Connection conn) throws Exception;

	@SuppressWarnings("unchecked")
	protected Object jsCallback(ResultSet rs, Connection conn, int line) {
		if (jsCallback == null)
			return null;
		if (parser.program.getEngine() == null)
			return null;
		
		GlobalMap _globals = parser.program.getGlobals();
		if (_globals == null)
			return null;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			Map<String, Object> tuple = new HashMap<String, Object>();
			int cols = rsmd.getColumnCount();
			// Maps column names to values; with duplicate names the last column wins.
			for (int i = 1; i <= cols; i += 1)
				tuple.put(rsmd.getColumnName(i), rs.getObject(i));

			_globals.put("resultSet", rs);
			_globals.put("line", line);
			_globals.put("tuple", tuple);
			_globals.put("renderer", this);
			_globals.put("connection", conn);
			_globals.put("parser", parser);
			_globals.put("outputStream", send);
			return parser.program.getEngine().eval(jsCallback, _globals);
		}
		catch (Throwable e) {
			// The failure becomes a diagnostic positioned from jsNode when that node is set.
			if (jsNode != null)
				parser.failedCommand(jsNode, e);
			if (e instanceof Exception)
				;
			else
				// errors other than exceptions are printed; processing of the
				// result set continues either way
				e.printStackTrace();
			return null;
		}
	}	
	
	/**
	 * Names are matched case-insensitively, and "html" and "xml" both give HtmlRenderer. Any other
	 * name throws an AssertionError.
	 */
	public static GridRenderer factory(String type, BackgroundParser parser, OutputStream send) {
		if ("html".equalsIgnoreCase(type) || "xml".equalsIgnoreCase(type))
			return new HtmlRenderer(parser, send);
		else
			if ("csv".equalsIgnoreCase(type))
				return new CsvRenderer(parser, send);
			else
				if ("json".equalsIgnoreCase(type))
					return new JsonRenderer(parser, send);
				else
					if ("insert".equalsIgnoreCase(type))
						return new InsertRenderer(parser, send);
					else
						throw new AssertionError("VT: mismatching type: " + type);
	}
}
