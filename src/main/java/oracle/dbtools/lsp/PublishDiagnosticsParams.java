/*
 * Holds a document's diagnostics and renders them as the params of a publishDiagnostics
 * notification.
 */
package oracle.dbtools.lsp;

import oracle.dbtools.lsp.features.Diagnostics;

/** The parameters of a textDocument/publishDiagnostics notification; the uri comes quoted. */
public class PublishDiagnosticsParams implements Jsonable {
	final String uri;
	final Diagnostics[] diagnostics;

	public PublishDiagnosticsParams(String uri, Diagnostics... diagnostics) {
		this.uri = uri;
		this.diagnostics = diagnostics;
	}

	public String toJson() {
		// The uri is inserted unescaped, so it must already be a JSON string token; no diagnostics
		// render as [], which clears the document's markers in the client.
		StringBuilder b = new StringBuilder("{\"uri\":" + uri + ",\"diagnostics\":[");
		for (int i = 0; i < diagnostics.length; i++)
			b.append(0 < i ? "," : "").append(diagnostics[i].toJson());
		return b.append("]}").toString();
	}
}
