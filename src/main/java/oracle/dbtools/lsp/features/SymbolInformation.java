package oracle.dbtools.lsp.features;

/** The result type of a workspace symbol search (not served). */
public class SymbolInformation {
}
