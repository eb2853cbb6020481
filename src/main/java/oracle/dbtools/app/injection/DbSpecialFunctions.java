/*
 * Resolves the DBMS_ASSERT package in the global symbol table as one step of configuring special
 * database functions.
 */
package oracle.dbtools.app.injection;

class DbSpecialFunctions
{
	private DbSpecialFunctions() {}

	static void configure(SymbolTable globals)
	{
		configure_DBMS_ASSERT(globals);
	}

	static void configure_DBMS_ASSERT(SymbolTable globals)
	{
		SymbolTable.ResolvedSymbol resolve = globals.resolveDotted(new Dotted("DBMS_ASSERT"));
		// Leftover names mean resolution stopped early, and either case is rejected.
		if (resolve.dotted.size() != 0 || !(resolve.symbol instanceof SymbolTable))
			throw new IllegalArgumentException("Problem resolving DBMS_ASSERT schema: " + resolve); 
		SymbolTable dbms_ass = (SymbolTable)resolve.symbol;
	}
}
