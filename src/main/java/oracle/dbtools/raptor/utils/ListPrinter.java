/*
 * Builds the whole table in memory, with widths fitted to the longest text of each column, and
 * writes it to the context in one call.
 */
package oracle.dbtools.raptor.utils;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows as left-aligned columns: the labels, a line of dashes under each, then the rows.
 */
public class ListPrinter implements IListPrinter {
    @Override
    public void printListofList(ScriptRunnerContext ctx, List<List<?>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // The header row fixes the column count; extra cells in a longer row are ignored, and a
        // shorter row fails.
        int[] widths = new int[rows.get(0).size()];
        for (List<?> row : rows) {
            for (int i = 0; i < widths.length; i++) {
                // Each width is the longest text in that column, and a null counts as the four
                // characters of "null"; for header ID and row 42 the width is 2.
                widths[i] = Math.max(widths[i], String.valueOf(row.get(i)).length());
            }
        }
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            line(out, rows.get(r), widths);
            if (r == 0) {
                StringBuilder dashes = new StringBuilder();
                for (int i = 0; i < widths.length; i++) {
                    dashes.append(i > 0 ? " " : "").append("-".repeat(widths[i]));
                }
                out.append(dashes).append('\n');
            }
        }
        ctx.write(out.toString());
    }

    private static void line(StringBuilder out, List<?> row, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            String value = String.valueOf(row.get(i));
            line.append(i > 0 ? " " : "").append(value).append(" ".repeat(widths[i] - value.length()));
        }
        // Trailing blanks are trimmed, so the last column is never padded.
        out.append(line.toString().replaceAll("\\s+$", "")).append('\n');
    }
}
