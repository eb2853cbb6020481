package oracle.dbtools.lsp.dictionary;

/** A name in a document: its possible types and where it is declared (-1: not in the document). */
public class SymbolContext {
    public final String name;
    public final String owner;
    public final String[] types;
    public final int declaration;
    public final int pos;

    public SymbolContext(String name, String owner, String[] types, int declaration, int pos) {
        this.name = name;
        this.owner = owner;
        this.types = types;
        this.declaration = declaration;
        this.pos = pos;
    }
}
