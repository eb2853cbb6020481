package oracle.dbtools.lsp;

/**
 * A value that the language server sends as JSON.
 */
public interface Jsonable {
	String toJson();
}
