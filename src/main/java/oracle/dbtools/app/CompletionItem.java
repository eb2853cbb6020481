/*
 * Holds one completion suggestion, an entry text tagged with a Type, and renders it as a JSON
 * object with a label and a numeric kind from lspCode.
 */
package oracle.dbtools.app;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

import java.util.Objects;

public class CompletionItem implements Jsonable {
	
	public enum Type {
		TABLE,
		VIEW,
		COLUMN,
		USER,
		KEYWORD,
		TURLNET,
		SYNONYM,
		SEQUENCE,
		PROCEDURE,
		FUNCTION,
		PACKAGE,
		PACKAGE_BODY,
		INDEX,
		OTHER_DB_OBJECT,
		CONDITION,
		ARGUMENT,
		PARTIALLY_RECOGNIZED_SYNTAX,
	}
	
	public String entry;
	public Type type;
	
	public CompletionItem(String entry, Type type) {
		this.entry = entry;
		this.type = type;
	}

	public String toString() {
		return entry+" "+type;
	};

	/**
	 * Two items are equal when their entries are equal and their types are both null or the same
	 * constant.
	 */
	public boolean equals(Object obj) {
		if( !(obj instanceof CompletionItem) ) return false;
		CompletionItem cmp = (CompletionItem)obj;
		if(  ! cmp.entry.equals(entry)) return false;
		if(cmp.type == null && type != null) return false;
		if(cmp.type != null && type == null) return false;
		if(cmp.type != null && ! cmp.type.equals(type)) return false;
		return true;
	};

	public int hashCode() {
		return Objects.hash(entry, type);
	}

	/**
	 * The kind of a completion entry, as a Language Server Protocol CompletionItemKind code.
	 */
	public int lspCode() {
		// Several types share a code; for example, TABLE and VIEW both give 6, and the trailing
		// return of 1 is used only when no case matches.
		switch (type) {
		case TABLE:
			return 6;
		case VIEW:
			return 6;
		case COLUMN:
			return 5;
		case USER:
			return 1;
		case KEYWORD:
			return 14;
		case TURLNET:
			return 1;
		case SYNONYM:
			return 1;
		case SEQUENCE:
			return 1;
		case PROCEDURE:
			return 3;
		case FUNCTION:
			return 3;
		case PACKAGE:
			return 9;
		case PACKAGE_BODY:
			return 9;
		case INDEX:
			return 9;
		case OTHER_DB_OBJECT:
			return 9;
		case CONDITION:
			return 10;
		case ARGUMENT:
			return 1;
		case PARTIALLY_RECOGNIZED_SYNTAX:
			return 1;
		}
		return 1;
	}

	public String toJson() {
		// The label goes through Util.sugarcoatText before it is quoted, and kind is written as a
		// bare number.
		return "{\"label\":\"" + Util.sugarcoatText(entry) + "\",\"kind\":" + lspCode() + "}";
	}
}
