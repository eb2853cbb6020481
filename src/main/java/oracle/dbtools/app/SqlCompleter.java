package oracle.dbtools.app;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.plsql.SqlEarley;

/**
 * Completion of SQL text: the keywords that the grammar expects at the place, and, where it
 * expects a name and a connection is at hand, the users, objects and (after "table.") columns
 * of the catalogue that match the word being typed.
 */
public class SqlCompleter {
	public static int maxUsers = 100;
	public static int maxObjects = 100;

	private final Connection conn;
	/** put before the typed prefix in catalogue patterns: "%" matches names that contain it */
	public String prefixWildcard = "";

	public SqlCompleter(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return conn;
	}

	public CompletionList complete(String input, int pos) throws SQLException {
		pos = Math.min(pos, input.length());
		int start = pos;
		while (0 < start && (Character.isLetterOrDigit(input.charAt(start - 1)) || "_$#".indexOf(input.charAt(start - 1)) >= 0))
			start--;
		String prefix = input.substring(start, pos).toUpperCase();
		String qualifier = null;
		if (0 < start && input.charAt(start - 1) == '.') {
			int q = start - 1;
			while (0 < q && (Character.isLetterOrDigit(input.charAt(q - 1)) || "_$#".indexOf(input.charAt(q - 1)) >= 0))
				q--;
			qualifier = input.substring(q, start - 1).toUpperCase();
			start = q;
		}

		SqlEarley earley = SqlEarley.partialRecognizer();
		int stmtStart = statementStart(input, start);
		List<LexerToken> src = LexerToken.parse(input.substring(stmtStart, start));
		Matrix matrix = new Matrix(earley);
		earley.parse(src, matrix);
		CompletionList ret = new CompletionList();
		boolean nameExpected = true;
		if (matrix.lastPosition() == src.size()) {
			nameExpected = false;
			for (int s : new TreeSet<Integer>(matrix.expected(src.size()))) {
				String name = earley.allSymbols[s];
				if (s == earley.identifier)
					nameExpected = true;
				else if (name.startsWith("'") && Character.isLetter(name.charAt(1)) && qualifier == null && name.substring(1).toUpperCase().startsWith(prefix))
					ret.add(new CompletionItem(name.substring(1, name.length() - 1), CompletionItem.Type.KEYWORD));
			}
		}
		if (conn == null || !nameExpected)
			return ret;
		String pattern = prefixWildcard + prefix + "%";
		if (qualifier != null) {
			query(ret, "select column_name from all_tab_columns where table_name = ? and column_name like ?", maxObjects,
					CompletionItem.Type.COLUMN, qualifier, pattern);
			query(ret, "select object_name, object_type from all_objects where owner = ? and object_name like ?", maxObjects,
					null, qualifier, pattern);
			return ret;
		}
		query(ret, "select username from all_users where username like ?", maxUsers, CompletionItem.Type.USER, pattern);
		query(ret, "select object_name, object_type from all_objects where object_name like ?", maxObjects, null, pattern);
		return ret;
	}

	/** Adds the names of the first column; without a type, the second column gives it. */
	private void query(CompletionList ret, String sql, int max, CompletionItem.Type type, String... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setMaxRows(max);
			for (int i = 0; i < params.length; i++)
				stmt.setString(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next())
					ret.add(new CompletionItem(rs.getString(1), type != null ? type : type(rs.getString(2))));
			}
		}
	}

	/** Position after the last ';' token, or after a '/' that stands alone on its line, before end. */
	private static int statementStart(String input, int end) {
		int ret = 0;
		for (LexerToken t : LexerToken.parse(input.substring(0, end))) {
			if (";".equals(t.content))
				ret = t.end;
			else if ("/".equals(t.content)) {
				int nl = input.indexOf('\n', t.end);
				if (input.substring(input.lastIndexOf('\n', t.begin - 1) + 1, t.begin).trim().isEmpty()
						&& input.substring(t.end, nl < 0 ? input.length() : nl).trim().isEmpty())
					ret = t.end;
			}
		}
		return ret;
	}

	private static CompletionItem.Type type(String objectType) {
		try {
			return CompletionItem.Type.valueOf(objectType.replace(' ', '_'));
		} catch (IllegalArgumentException e) {
			return CompletionItem.Type.OTHER_DB_OBJECT;
		}
	}
}
