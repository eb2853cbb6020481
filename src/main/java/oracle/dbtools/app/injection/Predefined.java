package oracle.dbtools.app.injection;

/** Safety the analysis knows without reading the code: the sanitisers of DBMS_ASSERT. */
class Predefined {
    /** The DBMS_ASSERT functions whose result can't carry injected SQL. */
    static final String[] DBMS_ASSERT_SANITIZERS = {
        "ENQUOTE_LITERAL", "ENQUOTE_NAME", "SIMPLE_SQL_NAME", "QUALIFIED_SQL_NAME", "SCHEMA_NAME", "SQL_OBJECT_NAME"
    };

    private Predefined() {
    }

    /** Marks every loaded overload of the DBMS_ASSERT sanitisers as safe. */
    static void hardCodedSafety(SymbolTable symbols) {
        SymbolTable dbmsAssert = symbols.getMakeSchemaPackage("SYS", "DBMS_ASSERT");
        for (String name : DBMS_ASSERT_SANITIZERS) {
            Symbol sym = dbmsAssert.getLocalDeclarationNoDB(name);
            if (sym instanceof Symbol.FunctionSym) {
                for (FuncFormal formal : ((Symbol.FunctionSym) sym).getOverloads()) {
                    formal.markAsSafe();
                }
            }
        }
    }
}
