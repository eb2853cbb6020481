package oracle.dbtools.cmdline;

/**
 * Wraps help text into lines of a fixed width.
 */
public class FormattedLines {
	private static final int WIDTH = 80;
	private final StringBuilder out;

	public FormattedLines(StringBuilder out) {
		this.out = out;
	}

	/** Appends the text wrapped at the line width, each line from the left margin. */
	public void displaySplitLine(String text) {
		displayFormattedLine(text, 0);
	}

	/**
	 * Appends the text from the current position, wrapped so that it continues on lines indented by {@code indent},
	 * or as far as the text started when that is further.
	 */
	public void displayFormattedLine(String text, int indent) {
		int column = out.length() - out.lastIndexOf("\n") - 1;
		indent = Math.max(indent, column);
		boolean first = true;
		for (String word : text.trim().split("\\s+")) {
			if (!first && column + 1 + word.length() > WIDTH) {
				out.append('\n').append(" ".repeat(indent));
				column = indent;
			} else if (!first) {
				out.append(' ');
				column++;
			}
			out.append(word);
			column += word.length();
			first = false;
		}
		out.append('\n');
	}
}
