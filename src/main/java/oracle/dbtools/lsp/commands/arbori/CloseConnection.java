/*
 * Re-extracts the text of its node from the buffer, lexes it, takes the second token as the name
 * of a connected buffer, asks the language server to close that connection and bumps this document
 * so the client refreshes.
 */
package oracle.dbtools.lsp.commands.arbori;

import java.io.OutputStream;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

/**
 * Command to close the connection for a SQL buffer
 */
public class CloseConnection extends CodeLens {

	public CloseConnection(ParseNode node, BackgroundParser parser) {
		super(node, "Close Connection", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
    LanguageServer server = parser.languageServer;
    String sql = parser.text.substring(parser.src.get(node.from).begin, parser.src.get(node.to - 1).end);
    List<LexerToken> src = LexerToken.parse(sql);
    // Index 1 skips the first token of the node and needs at least two tokens in it.
    String filename = src.get(1).content;

    server.closeConnection(filename);
    parser.documentBump(send);
    return "OK";
	}

}
