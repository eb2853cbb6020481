/*
 * Holds completion items in insertion order, dropping duplicates as judged by
 * CompletionItem.equals, and writes them as a JSON object that is never marked incomplete.
 */
package oracle.dbtools.app;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.Jsonable;

/** The completion suggestions for one place in a text. */
public class CompletionList implements Jsonable {
	public final List<CompletionItem> items = new LinkedList<CompletionItem>();

	public void add(CompletionItem item) {
		// contains scans the whole list, so adding n items costs on the order of n squared
		// comparisons.
		if (!items.contains(item))
			items.add(item);
	}

	public String toJson() {
		StringBuilder b = new StringBuilder("{\"isIncomplete\":false,\"items\":[");
		for (int i = 0; i < items.size(); i++)
			b.append(0 < i ? "," : "").append(items.get(i).toJson());
		return b.append("]}").toString();
	}
}
