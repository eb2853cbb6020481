package oracle.dbtools.lsp.features;

/** The result type of a code action request (none are offered). */
public class CodeAction {
}
