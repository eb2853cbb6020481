/*
 * Runs a Language Server Protocol endpoint over a pair of byte streams. A daemon reader thread
 * parses each Content-Length frame into a NamedValue, records the ids from $/cancelRequest and
 * queues every other message. The run loop takes the messages one at a time, dispatches them to
 * the LanguageServer and writes a result or error for each message that has an id. The queue and
 * the cancelled set are shared between the threads: hasPendingMethod and hasCancelMethod let long
 * handlers inspect them, and an empty object queued at end of input stops the loop. All outgoing
 * frames pass through write, which locks the stream so that frames from different threads don't
 * interleave.
 */
package oracle.dbtools.lsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.app.CompletionList;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

/**
 * The language server's host: reads LSP JSON-RPC messages framed by Content-Length headers, hands
 * them to the {@link LanguageServer} and writes the responses and notifications back. A reader
 * thread queues the messages, so that a request can see a later cancel or a newer request.
 */
public class LSP {
	public static final Logger LOG = Logger.getLogger(LSP.class.getName());

	private final InputStream in;
	private final OutputStream out;
	/**
	 * Built with this instance, so the server can call back to send notifications and requests.
	 */
	private final LanguageServer server = new LanguageServer(this);
	private final LinkedBlockingDeque<NamedValue> queue = new LinkedBlockingDeque<NamedValue>();
	/**
	 * Integer ids of requests the client cancelled: added by the reader thread, checked by
	 * handlers, removed once the response is written.
	 */
	private final Set<Integer> cancelled = Collections.synchronizedSet(new HashSet<Integer>());
	/**
	 * Numbers the requests sent to the client; they go out as string ids such as "lsp1".
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);

	public LSP(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) {
		PrintStream stdout = System.out;
		System.setOut(System.err); // standard output carries the frames only
		new LSP(System.in, stdout).run();
		// System.exit ends the process once run returns, even while other threads, such as a
		// running query, are still alive.
		System.exit(0);
	}

	/** Serves until exit or the end of input. */
	public void run() {
		Thread reader = new Thread("LSP reader") {
			public void run() {
				try {
					// read returns null at end of input or on a truncated body, which ends the
					// loop.
					for (String message = read(in); message != null; message = read(in)) {
						NamedValue msg = NamedValue.parse(message);
						// Cancels are taken on the reader thread, so a handler busy on the main
						// loop sees them at once rather than after it returns.
						if ("\"$/cancelRequest\"".equals(atomic(msg.child("\"method\"")))) {
							try {
								cancelled.add(Integer.parseInt(msg.child("\"params\"").child("\"id\"").atomic));
							} catch (NumberFormatException e) {
								// only integer request ids are tracked
							}
							// Cancel notifications are never queued, so they never reach dispatch.
							continue;
						}
						queue.add(msg);
					}
				} catch (IOException e) {
					LOG.log(Level.SEVERE, e.getMessage(), e);
				}
				// Queued when input ends or fails; this empty object tells the main loop to
				// return.
				queue.add(eof());
			}
		};
		// As a daemon, the reader doesn't keep the JVM alive after the main loop returns.
		reader.setDaemon(true);
		reader.start();
		try {
			while (true) {
				NamedValue msg = queue.take();
				// An object with no members, such as the one eof makes, ends serving.
				if (msg.composite.isEmpty())
					return;
				String method = atomic(msg.child("\"method\""));
				if (method == null)
					continue; // a client's response to our request
				// Turns the quoted token into the bare method name that dispatch switches on.
				method = Util.cleanText(method);
				if ("exit".equals(method))
					return;
				// The raw id token keeps its JSON form, quotes included for string ids, so it can
				// be echoed back unchanged.
				String id = atomic(msg.child("\"id\""));
				Object result;
				try {
					// Notifications and string ids give the handler -1, so only integer ids take
					// part in the cancel and pending checks.
					result = dispatch(method, id == null || id.startsWith("\"") ? -1 : Integer.parseInt(id), msg.child("\"params\""));
				} catch (Throwable e) {
					LOG.log(Level.SEVERE, method + ": " + e, e);
					result = new ResponseError(-32603, Util.sugarcoatText(String.valueOf(e.getMessage())), null);
				}
				// Notifications get no response, even when their handler failed.
				if (id == null)
					continue;
				// Handlers report a cancelled request by returning this string; it becomes the
				// RequestCancelled error (-32800).
				if ("cancelResponce".equals(result))
					result = new ResponseError(-32800, "Request cancelled", null);
				if (result instanceof ResponseError)
					write(out, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":" + ((ResponseError) result).toJson() + "}");
				else
					write(out, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + json(result) + "}");
				// Drops the cancel mark once the response is out; string ids don't parse and are
				// skipped.
				try {
					cancelled.remove(Integer.parseInt(id));
				} catch (NumberFormatException e) {
					// only integer request ids are tracked
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static NamedValue eof() {
		try {
			// This empty object is the end-of-input marker that run tests for.
			return NamedValue.parse("{}");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String atomic(NamedValue v) {
		return v == null ? null : v.atomic;
	}

	/**
	 * Maps each method name to its LanguageServer handler. Notification handlers return null, and
	 * handlers that talk to the client themselves get the output stream. Unknown methods get
	 * MethodNotFound (-32601).
	 */
	Object dispatch(String method, int id, NamedValue params) throws Exception {
		switch (method) {
			case "initialize": return server.initialize(params);
			case "initialized": server.initialized(out); return null;
			case "shutdown": server.shutdown(); return null;
			case "workspace/didChangeConfiguration": server.didChangeConfiguration(params); return null;
			case "workspace/didChangeWatchedFiles": server.didChangeWatchedFiles(params); return null;
			case "workspace/didChangeWorkspaceFolders": server.didChangeWorkspaceFolders(params); return null;
			case "workspace/symbol": return server.workspaceSymbols(params);
			case "workspace/executeCommand": return server.executeCommand(params, out);
			// didOpen and didChange return diagnostics, which are published at once as a
			// notification.
			case "textDocument/didOpen": publish(server.didOpenTextDocument(params, out)); return null;
			case "textDocument/didChange": publish(server.didChangeTextDocument(params)); return null;
			case "textDocument/willSave": server.willSaveTextDocument(params); return null;
			case "textDocument/willSaveWaitUntil": return server.willSaveWaitUntilTextDocument(params);
			case "textDocument/didSave": server.didSaveTextDocument(params); return null;
			case "textDocument/didClose": server.didCloseTextDocument(params); return null;
			case "textDocument/completion": return server.completion(params);
			case "completionItem/resolve": return server.resolveCompletionItem(params);
			case "textDocument/hover": return server.hover(id, params);
			case "textDocument/signatureHelp": return server.signatureHelp(params);
			case "textDocument/definition": return server.gotoDefinition(params, out);
			case "textDocument/references": return server.findReferences(params);
			case "textDocument/documentSymbol": return server.documentSymbol(params);
			case "textDocument/codeAction": return server.codeAction(params);
			case "textDocument/codeLens": return server.codeLens(params);
			case "codeLens/resolve": return server.resolveCodeLens(params);
			case "textDocument/prepareRename": return server.prepareRename(params);
			case "textDocument/rename": return server.rename(params);
			case "textDocument/formatting": return server.formatting(params);
			case "textDocument/documentColor": return server.documentColor(params);
			case "textDocument/colorPresentation": return server.colorPresentation(params);
			case "textDocument/foldingRange": return server.foldingRange(params);
			case "textDocument/semanticTokens/full": return server.semanticTokensFull(params);
			case "textDocument/documentLink": return server.documentLink(params);
			default: return new ResponseError(-32601, "Method not found: " + Util.sugarcoatText(method), null);
		}
	}

	private void publish(PublishDiagnosticsParams diagnostics) {
		if (diagnostics != null)
			notify(out, "textDocument/publishDiagnostics", diagnostics.toJson());
	}

	/** The JSON of a result: a String that is no JSON object or array goes as a JSON string. */
	static String json(Object result) {
		if (result == null)
			return "null";
		// A String that already starts with { or [ is taken as JSON and sent as is; any other
		// String is escaped and quoted. E.g. " [1,2]" goes out as [1,2], and OK goes out as "OK".
		if (result instanceof String) {
			String s = ((String) result).trim();
			return s.startsWith("{") || s.startsWith("[") ? s : '"' + Util.sugarcoatText(s) + '"';
		}
		if (result instanceof Jsonable)
			return ((Jsonable) result).toJson();
		if (result instanceof CompletionList)
			return ((CompletionList) result).toJson();
		// Elements are rendered one by one; a builder longer than 1 means an element is already
		// written, so commas fall only between elements.
		if (result instanceof Object[]) {
			StringBuilder b = new StringBuilder("[");
			for (Object o : (Object[]) result)
				b.append(1 < b.length() ? "," : "").append(json(o));
			return b.append(']').toString();
		}
		// Any other object goes out as its escaped, quoted toString.
		return '"' + Util.sugarcoatText(result.toString()) + '"';
	}

	/** Reads one framed message; null at the end of input. */
	static String read(InputStream in) throws IOException {
		// Stays -1 until a Content-Length header is read; other headers are ignored.
		int length = -1;
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			// Reads a header line byte by byte up to \n and drops each \r, so both CRLF and LF
			// framing are accepted.
			while ((c = in.read()) != -1 && c != '\n')
				if (c != '\r')
					line.write(c);
			// End of input with nothing read ends the stream; a partial last line is still handled
			// as a header.
			if (c == -1 && line.size() == 0)
				return null;
			String header = line.toString(StandardCharsets.US_ASCII);
			if (header.isEmpty()) {
				// Blank lines before any Content-Length are skipped, so extra separators between
				// frames are tolerated.
				if (length < 0)
					continue;
				break;
			}
			// The header name is matched in any case; e.g. content-length: 52 gives a body of 52
			// bytes.
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring("content-length:".length()).trim());
		}
		// readNBytes blocks until length bytes arrive or input ends; a shorter body means the
		// stream ended mid-message.
		byte[] body = in.readNBytes(length);
		if (body.length < length)
			return null;
		return new String(body, StandardCharsets.UTF_8);
	}

	/** Writes one framed message. */
	static void write(OutputStream send, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		// Locking the stream keeps each header and its body together when several threads write.
		synchronized (send) {
			try {
				// The length counts UTF-8 bytes, not characters; e.g. é counts as 2.
				send.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				send.write(body);
				send.flush();
			} catch (IOException e) {
				LOG.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	private static void notify(OutputStream send, String method, String jsonParams) {
		write(send, "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + jsonParams + "}");
	}

	private void request(OutputStream send, String method, String jsonParams) {
		// Each request gets the next number, e.g. "lsp1" and then "lsp2"; responses to them are
		// skipped in run because they have no method.
		write(send, "{\"jsonrpc\":\"2.0\",\"id\":\"lsp" + nextId.getAndIncrement() + "\",\"method\":\"" + method
				+ "\",\"params\":" + jsonParams + "}");
	}

	/** A notification to the client; window/showMessage takes the message as its parameter. */
	public void notifyClient(OutputStream send, String method, String jsonParams) {
		// For showMessage, the given JSON string value is wrapped as an Info (type 3) message;
		// other methods take their params as given.
		if ("window/showMessage".equals(method))
			jsonParams = "{\"type\":3,\"message\":" + jsonParams + "}";
		notify(send, method, jsonParams);
	}

	/** Whether the client cancelled the request. */
	public boolean hasCancelMethod(int id) {
		// Finds only integer ids that the reader thread recorded and that have not been answered
		// yet.
		return cancelled.contains(id);
	}

	/** Whether a newer request of the method waits in the queue. */
	public boolean hasPendingMethod(String method, int id) {
		// Works on a snapshot, so the reader may keep adding. Only a queued request of the same
		// method with a larger integer id counts; e.g. hover 7 sees a queued hover 9.
		for (NamedValue msg : queue.toArray(new NamedValue[0])) {
			String m = atomic(msg.child("\"method\""));
			String other = atomic(msg.child("\"id\""));
			if (m != null && other != null && !other.startsWith("\"") && Util.cleanText(m).equals(method) && id < Integer.parseInt(other))
				return true;
		}
		return false;
	}

	public void createFile(OutputStream send, String uri, String content) {
		createFile(send, uri, content, true);
	}

	/**
	 * Creates the document with the content (workspace/applyEdit); without overwrite an existing
	 * local file is left as it is.
	 */
	public void createFile(OutputStream send, String uri, String content, boolean overwrite) {
		// Existence is checked only for file URIs. Spaces are encoded so URI.create accepts them,
		// and a URI that still won't convert to a path is left alone as though it existed.
		if (!overwrite && uri.startsWith("file:")) try {
			if (Files.exists(Paths.get(URI.create(uri.replace(" ", "%20")))))
				return;
		} catch (IllegalArgumentException e) {
			return;
		}
		String u = '"' + Util.sugarcoatText(uri) + '"';
		request(send, "workspace/applyEdit", "{\"edit\":{\"documentChanges\":[{\"kind\":\"create\",\"uri\":" + u
				+ ",\"options\":{\"overwrite\":true}},{\"textDocument\":{\"uri\":" + u + ",\"version\":null},\"edits\":[{\"range\":"
				+ "{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":999999,\"character\":0}},\"newText\":\""
				+ Util.sugarcoatText(content) + "\"}]}]}}");
	}

	/** Asks the client to show the document (opening it if need be). */
	public void documentBump(OutputStream send, String url) {
		// takeFocus false leaves the editor focus where it is.
		request(send, "window/showDocument", "{\"uri\":\"" + Util.sugarcoatText(Util.cleanText(url)) + "\",\"takeFocus\":false}");
	}

	/** Sends the parser's diagnostics again and asks the client to refresh the lenses. */
	public void documentBump(OutputStream send, String url, BackgroundParser parser) {
		if (parser != null)
			publish(send, parser);
		request(send, "workspace/codeLens/refresh", "null");
	}

	private void publish(OutputStream send, BackgroundParser parser) {
		// Diagnostics are sent only when waitForParsingFinish reports true.
		if (parser.waitForParsingFinish())
			notify(send, "textDocument/publishDiagnostics", parser.publishDiagnostics().toJson());
	}

	public void documentInsert(Range at, OutputStream send, String uri, String text) {
		applyEdit(send, uri, "{\"range\":" + at.toJson() + ",\"newText\":\"" + Util.sugarcoatText(text) + "\"}");
	}

	/** Replaces the range delete by the replacement and inserts the text at the range at. */
	public void documentInsert(Range delete, Range at, OutputStream send, String uri, String replacement, String text) {
		// Both edits go in one applyEdit, in this order, so the client applies them together.
		applyEdit(send, uri, "{\"range\":" + delete.toJson() + ",\"newText\":\"" + Util.sugarcoatText(replacement) + "\"},"
				+ "{\"range\":" + at.toJson() + ",\"newText\":\"" + Util.sugarcoatText(text) + "\"}");
	}

	private void applyEdit(OutputStream send, String uri, String edits) {
		// Uses the changes map keyed by the document uri rather than documentChanges.
		request(send, "workspace/applyEdit", "{\"edit\":{\"changes\":{\"" + Util.sugarcoatText(uri) + "\":[" + edits + "]}}}");
	}
}
