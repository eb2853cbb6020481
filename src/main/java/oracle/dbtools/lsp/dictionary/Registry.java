package oracle.dbtools.lsp.dictionary;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.ParseNode;

/**
 * The names of a document (recorded by its semantic actions, keyed by token position) and the
 * connection that resolves the names declared elsewhere.
 */
public abstract class Registry {
    protected final BackgroundParser parser;
    private Map<Integer, SymbolContext> symbols = new TreeMap<Integer, SymbolContext>();

    public Registry(BackgroundParser parser) {
        this.parser = parser;
    }

    public abstract String getConnString();

    public abstract Object getConnection();

    public abstract void setConnection(String connString, Object connection);

    /** Ties this registry to the document of the parser. */
    public void setConnection(BackgroundParser p) {
        setConnection(p.docUrl, p);
    }

    public abstract void copyConnection(Registry resource);

    public abstract void dissociateConnection();

    public abstract void closeConnection();

    public abstract boolean isEqual(String connectionName, String aString);

    public void cleanSymbols() {
        symbols = new TreeMap<Integer, SymbolContext>();
    }

    public SymbolContext getSymbol(int pos) {
        return symbols.get(pos);
    }

    public Map<Integer, SymbolContext> getSymbols() {
        return symbols;
    }

    /** The dictionary object that a symbol not declared in the document names; null if none. */
    public Item getObject(SymbolContext symbol) throws SQLException {
        return null;
    }

    /** A declaration: the symbol of the type that the type node names. */
    public void recordSymbol(ParseNode symbol, ParseNode type, BackgroundParser p) {
        record(symbol, new String[] { type.content(p.src) }, symbol.to - 1, p);
    }

    /** A reference to an object of one of the types, declared elsewhere. */
    public void recordSymbol(ParseNode symbol, String[] types, BackgroundParser p) {
        record(symbol, types, -1, p);
    }

    /** A reference to the declaration at token decl. */
    public void recordSymbol(ParseNode symbol, String type, int decl, BackgroundParser p) {
        record(symbol, new String[] { type }, decl, p);
    }

    /** Keys the symbol by each of its tokens; a dotted name owner.name gives the owner. */
    private void record(ParseNode symbol, String[] types, int decl, BackgroundParser p) {
        int last = symbol.to - 1;
        String owner = null;
        if (symbol.from + 2 == last && ".".equals(p.src.get(symbol.from + 1).content))
            owner = p.src.get(symbol.from).content;
        SymbolContext s = new SymbolContext(p.src.get(last).content, owner, types, decl, last);
        for (int i = symbol.from; i <= last; i++)
            symbols.put(i, s);
    }
}
