/*
 * Code lens that changes how query grids are rendered, based on the last token of its command.
 * "silent" and "vocal", in any letter case, only set the current renderer's silent flag. Any other
 * word is passed to GridRenderer.factory to create a replacement renderer. It always returns "OK".
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.GridRenderer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public class SwitchRenderMode extends CodeLens {

	public SwitchRenderMode(ParseNode node, BackgroundParser parser) {
		super(node, "Switch Grid rendering mode", parser);
	}

	@Override
	public Object executeCommand(OutputStream send) {
	    String command = parser.text.substring(parser.src.get(node.from).begin,parser.src.get(node.to-1).end);
		List<LexerToken> src = LexerToken.parse(command);
		// last token
		String mode = src.get(src.size()-1).content;
		if ("silent".equalsIgnoreCase(mode)) {
			parser.getRenderer(send).isSilent = true;
		} else if ("vocal".equalsIgnoreCase(mode)) {
			parser.getRenderer(send).isSilent = false;
		} else {
			// Any word other than silent or vocal selects a new renderer, created for this parser
			// and output stream.
			parser.setRenderer(GridRenderer.factory(mode,parser, send));
		}
			return "OK";
	}
}
