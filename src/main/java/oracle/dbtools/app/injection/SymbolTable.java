/*
 * Keeps a tree of nested PL/SQL scopes whose symbols are keyed by upper-cased names, and resolves
 * dotted references such as schema.package.name against it. Every scope descended from one top
 * scope shares that top's schema map and, by default, its database loader, while the current user
 * is stored only at the top. Name resolution first finds the leading component by climbing
 * enclosing scopes and checking fixed fallbacks, then walks the remaining components by type class
 * and fetches missing package members from the database. Each scope also carries a Metadata record
 * of read, write, continue, exit, return and exception hooks, copied from its parent at creation
 * and saved and restored with pushMetadata and popMetadata.
 */
package oracle.dbtools.app.injection;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.dbtools.parser.ParseNode;

/**
 * Symbol table of nested PL/SQL scopes
 */
class SymbolTable extends Symbol {

    /**
     * Names treated as collection methods when they follow a collection-typed component.
     * List.contains matches case-sensitively, and a match resolves to a NUMBER scalar.
     */
    static private final List<String> collectionMethods = Arrays.asList("DELETE",
            "TRIM",
            "EXTEND",
            "EXISTS",
            "FIRST",
            "LAST",
            "COUNT",
            "LIMIT",
            "PRIOR",
            "NEXT");

    private final ScopeType scopeType;
    /**
     * Null only for the top-level scope. Lookups, hook dispatch and getDotted all climb this
     * chain.
     */
    private final SymbolTable enclosingScope;
    /**
     * Owner and package pair. It is non-null only when both constructor strings were non-empty,
     * and it makes getLocalDeclaration fetch missing names from the database.
     */
    private final Dotted dbPackage;  // set if scope is a loaded from DB package
    /**
     * Outermost scope of the chain. It is null in the top scope itself, which is how getters
     * decide whether to answer locally or forward.
     */
    private final SymbolTable topScope;
    /**
     * The same map object is shared by every scope under one top scope, so a schema registered
     * from any scope is visible from all of them.
     */
    private final HashMap<String, SymbolTable> schemas;
    private String currentUser;
    private SymbolTable currentUserScope;
    /**
     * Keys are expected to be canonical upper-case names. Insertion order is kept, so dump prints
     * symbols in definition order.
     */
    private final LinkedHashMap<String, Symbol> symbols;
    /**
     * Copied from the enclosing or top scope at construction, so a loader set later does not reach
     * children that already exist.
     */
    private LoadDbRefs loadDbRefs;

    /**
     * Information apply to the current scope:  scoped
     */
    private Metadata meta;

    /**
     * Holds copies saved by pushMetadata for popMetadata to restore. ArrayDeque.pop throws
     * NoSuchElementException when it is empty, so pushes and pops must pair.
     */
    private final Deque<Metadata> metadataStack;

    private int nSqlInjectionAnalysisFailures = 0;


    /**
     * Builds the top-level scope with an empty name and a placeholder location. It has no loader
     * until setLoadDbRefs is called.
     */
    SymbolTable() {
        this("",
                null,
                ScopeType.TOPLEVEL,
                new Loc(new Dotted("<TOP LEVEL>")));
        loadDbRefs = null;
    }

    /**
     * Creates a plain nested scope typed as a generic Scope that is not tied to a database
     * package.
     */
    SymbolTable(String name, SymbolTable enclosingScope,
                ScopeType scopeType,
                Loc loc) {
        this(name, enclosingScope, scopeType, new PlsqlType.Scope(), loc);
    }

    SymbolTable(String name, SymbolTable enclosingScope, ScopeType scopeType, PlsqlType plsqlType, Loc loc) {
        this(null, null, name, enclosingScope, scopeType, plsqlType, loc);
    }

    /**
     * Main constructor that every other constructor reaches. It wires the shared schema map, the
     * loader, the top scope and the inherited hooks.
     */
    SymbolTable(String owner, String dbPackage, String name, SymbolTable enclosingScope, ScopeType scopeType, PlsqlType plsqlType, Loc loc) {
        // A null location is replaced with a placeholder location named "(?)".
        super(enclosingScope, name, plsqlType, loc == null ? new Loc(new Dotted("(?)")) : loc, null);
        // For example, owner "HR" with package "PKG" yields HR.PKG and marks this as a database
        // package, while an empty owner leaves lookups purely local.
        if (owner != null && dbPackage != null &&
                owner.length() > 0 && dbPackage.length() > 0) {
            this.dbPackage = new Dotted(owner, dbPackage);
        } else {
            this.dbPackage = null;
        }
        this.scopeType = scopeType;
        assert name != null;
        // A schema scope is registered in the schema map under its name, so that name must not be
        // empty.
        assert(name.length() > 0 || scopeType != ScopeType.SCHEMA);
        this.enclosingScope = enclosingScope;
        if (enclosingScope == null) {
            schemas = new HashMap<>();
        } else {
            // The reference is shared rather than copied, so schemas registered through this scope
            // are visible from the top scope as well.
            schemas = enclosingScope.schemas;
            loadDbRefs = enclosingScope.loadDbRefs;
        }
        symbols = new LinkedHashMap<>();
        metadataStack = new ArrayDeque<>();

        if (enclosingScope != null) {
            // The child starts with a copy of the parent's current hooks. Hooks changed here later
            // do not affect the parent, and hooks the parent changes afterwards are not seen here.
            meta = new Metadata(enclosingScope.meta);
            // The top scope's own topScope is null, so a direct child of the top scope records the
            // parent itself as its top scope.
            if (enclosingScope.topScope == null) {
                topScope = enclosingScope;
            } else {
                topScope = enclosingScope.topScope;
            }
            // The current user is only kept by the top-level scope
            currentUser = null;
            currentUserScope = null;
        } else {
            // Top-level scope
            topScope = null;
            meta = new Metadata();
        }
        // If the enclosing scope had no loader, the top scope's loader is taken instead.
        if (loadDbRefs == null && topScope != null) {
            loadDbRefs = topScope.loadDbRefs;
        }

        // If a schema of the same name is already registered, the earlier scope keeps the map
        // entry and this one stays unregistered.
        if (scopeType == ScopeType.SCHEMA) {
            // Register the schema unless one of that name is already known
            if (schemas.get(name) == null) {
                schemas.put(name, this);
            }
        }

    }

    enum ScopeType {
        TOPLEVEL,
        SCHEMA,
        PACKAGE,
        RECORD,
        FUNCTION,
        BLOCK,
    }

    /**
     * Stores the loader in this scope and, recursively, in every enclosing scope. Child scopes
     * created before this call keep the loader they copied at construction.
     */
    void setLoadDbRefs(LoadDbRefs loadDbRefs) {
        this.loadDbRefs = loadDbRefs;
        if (enclosingScope != null)
            enclosingScope.setLoadDbRefs(loadDbRefs);
        if (topScope != null)
            enclosingScope.setLoadDbRefs(loadDbRefs);
    }

    /**
     * Lookup schema + package within schema, creating if non-existent
     * @param schema schema name
     * @param packageName package name
     * @return Non-null SymbolTable
     * @throws SqlInjectionAnalysisFailure
     */
    SymbolTable getMakeSchemaPackage(String schema, String packageName) {
        // The package name is upper-cased so that it matches keys stored in the schema scope.
        packageName = canonicalize(packageName);
        SymbolTable ret = null;
        SymbolTable schemaTable = getMakeSchema(schema);
        // A schema scope is built without an owner/package pair, so this lookup never goes to the
        // database.
        Symbol packageSymbol = schemaTable.getLocalDeclaration(packageName);
        // An existing symbol with the package's name that is not a scope cannot serve as a
        // package, so analysis fails here.
        if (packageSymbol != null && !(packageSymbol instanceof SymbolTable)) {
            throw new SqlInjectionAnalysisFailure(schema + "." + packageName + " is not a package but " + packageSymbol);
        }
        if (packageSymbol == null) {
            // Package not found.  Create a scope for it
            ret = new SymbolTable(schema, packageName, packageName, schemaTable, ScopeType.PACKAGE, new PlsqlType.Scope(), null);
        } else {
            ret = (SymbolTable) packageSymbol;
        }
        return ret;
    }

    /**
     * Lookup a schema by name, creating if non-existent
     * @param schema
     * @return Non-null schema SymbolTable
     */
    SymbolTable getMakeSchema(String schema) {
        // Upper-casing keeps schema keys canonical. For example, "hr" and "HR" map to the same
        // schema scope.
        schema = canonicalize(schema);
        SymbolTable ret = schemas.get(schema);
        if (ret == null) {
            // The walk reaches the outermost scope, so a new schema always hangs directly under
            // the top level, whichever scope made the call.
            SymbolTable top = this;
            while (top.enclosingScope != null) {
                top = top.enclosingScope;
            }
            ret = new SymbolTable(schema, top, ScopeType.SCHEMA, null);
            schemas.put(schema, ret);
        }
        return ret;
    }

    /** Returns the scope for a DB package
     * @param schema schema name
     * @param pkg package name within schema
     */
    private SymbolTable getPackage(String schema, String pkg) {
        // Looks up names exactly as given, with no upper-casing and no database fetch. It returns
        // null when the schema is absent or when the schema has no entry of that name.
        SymbolTable schemaScope = schemas.get(schema);
        if (schemaScope == null) return schemaScope;
        return (SymbolTable) schemaScope.symbols.get(pkg);
    }

    /**
     * Calls from nested scopes are forwarded to the top scope. Null or empty names leave any
     * earlier user in place, and a new user gets a schema scope created on demand.
     */
    void setCurrentUser(String currentUser) {
        if (topScope != null) {
            topScope.setCurrentUser(currentUser);
            return;
        }
        // Ignore null or empty user names
        if (currentUser == null || currentUser.length() == 0)
            return;
        this.currentUser = currentUser;
        currentUserScope = getMakeSchema(currentUser);
    }

    /** Get the current user name; may return null if not set */
    String getCurrentUser() {
        if (topScope == null ) {
            return currentUser;
        } else {
            return topScope.getCurrentUser();
        }
    }

    SymbolTable getCurrentUserScope() {
        if (topScope == null) {
            return currentUserScope;
        } else {
            return topScope.getCurrentUserScope();
        }
    }

    SymbolTable getTopScope() {
        return topScope;
    }

    ScopeType getScopeType() {
        return scopeType;
    }

    /**
     * The key is symbol.name as given, with no upper-casing. Because getLocalDeclaration
     * upper-cases its argument, callers must store canonical names for lookups to find them. A
     * same-name entry in this scope is replaced.
     */
    Symbol define(Symbol symbol, Loc loc) {
        Symbol prev = symbols.put(symbol.name, symbol);
        if (SqlInjectionGraph.Debug.REDEFINITIONS.debug && prev != null) {
            System.out.println("Redefined " + prev + " -> " + symbol);
        }
        if (prev != null) {
            SqlInjectionGraph.Debug.REDEFINITIONS.outln("Redefined " + prev + " -> " + symbol);
        }
        SqlInjectionGraph.Debug.SYM_DEFINE.outln("SymbolTable.define(" + symbol.name + " (" + symbol.getType() + ")@" + loc);
        return symbol;
    }

    /**
     * Expects exactly three parts: schema, package and name. The schema and package are looked up
     * in the maps directly, without upper-casing or database fetch, so both must already exist.
     */
    public void defineFullyQualified(Dotted dotted, Symbol symbol, Loc loc) {
        // Add a definition from the fully qualified name
        // XXX too simplistic for packages in packages or packages in functions
        assert dotted.size() == 3;
        assert symbol.name.equalsIgnoreCase(dotted.get(dotted.size() - 1));

        // Params are schema, possible-package-name, name

        // Resolve first name to schema
        SymbolTable scope = schemas.get(dotted.get(0));

        // Resolve second name to the package scope
        scope = (SymbolTable) scope.symbols.get(dotted.get(1));
        scope.define(symbol, loc);
    }

    /**
     * Call the READ hook on the passed Usage, climbing up scopes as needed
     * @param u
     */
    Usage read(Usage u) {
        // Applies read hooks from this scope outward, each receiving the previous hook's result. A
        // hook inherited unchanged from a parent runs once for each scope that holds it.
        Symbol sym = u.getSymbol();
        SymbolTable scope = this;
        // Climb up until which all defined readHooks are called
        do {
            u = scope.meta.read.apply(u);
            // The climb stops after the scope that owns the symbol. For example, reading a
            // procedure's variable from a nested block applies the block's hook and then the
            // procedure's hook, but no outer ones.
            if (scope == sym.scope) break;
            // Move up scopes calling readHooks as we go
            scope = scope.enclosingScope;
        } while(scope != null);
        return u;
    }

    /**
     * Call the WRITE hook on the passed Usage, climbing up scopes as needed
     * @param u
     */
    void write(Usage u) {
        // Works like read, but a write hook may return null to suppress the assignment. That also
        // stops the climb.
        Symbol sym = u.getSymbol();
        SymbolTable scope = this;
        // Climb up until which all defined writeHooks are called
        do {
            u = scope.meta.write.apply(u);
            if (scope == sym.scope || u == null) break;
            // Move up scopes calling writeHooks as we go
            scope = scope.enclosingScope;
        } while(scope != null);
        // Only a usage that survived every hook is recorded on the symbol.
        if (u != null)
            sym.assignUsage(u);
    }

    /**
     * Structure returned from {@link SymbolTable#resolveDotted(Dotted)}
     * Essentially a more complex return value for code clarity, tuple of symbol and dotted
     */
    static class ResolvedSymbol {
        Dotted dotted;
        Symbol symbol;
        public ResolvedSymbol(Dotted dotted, Symbol symbol) {
            this.dotted = dotted;
            this.symbol = symbol;
        }

        /**
         * @return true if Symbol is acceptable as-is, false otherwise
         */
        boolean resolved() {
            // A symbol with leftover components is only partly resolved. For example, a record
            // followed by an unknown field name returns false here.
            return symbol != null && (dotted == null || dotted.size() == 0);
        }

        @Override
        public String toString() { return "(" + dotted + ": " + symbol + ")"; }
    }

    /**
     * Resolve a Dotted to a Symbol by first walking the dotted up the current and enclosing
     * scopes searching for a SymbolTable.  If a scope is found we iterate the Dotted using the
     * scope as a starting point.  If no SymbolTable is found we attempt to load a potentially
     * resolved Symbol from the database.
     * @param dotted
     * @throws SqlInjectionAnalysisFailure
     */
    Symbol resolveWithDb(Dotted dotted) throws SqlInjectionAnalysisFailure {
        // A null result cannot come from the shown resolveDotted, which throws instead. This guard
        // covers it anyway.
        ResolvedSymbol rs = resolveDotted(dotted);
        if (rs == null) {
            throw new SqlInjectionAnalysisFailure("Could not resolve symbol " + dotted);
        }
        if (rs.resolved()) {
            return rs.symbol;
        }

        // XXX This may need to be adjusted for more than 2 levels of nesting

        if (rs.symbol instanceof SymbolTable && rs.dotted.size() == 1) {
            SymbolTable scope = (SymbolTable) rs.symbol;
            String owner = "";
            String packageName = scope.name;
            if (scope.enclosingScope != null) {
                owner = scope.enclosingScope.name;
            }
            // The top scope has an empty name, so a scope sitting directly under the top is never
            // treated as a package here.
            if (packageName.length() > 0 && owner.length() > 0) {
                try {
                    // The loader's return value is ignored. The fresh resolveDotted can only
                    // succeed if the load defined the name in a scope that the resolution reaches.
                    loadDbRefs.loadDbSymbol(this, owner, packageName, rs.dotted.get(0));
                    rs = resolveDotted(dotted);
                } catch (SQLException e) {
                    throw new SqlInjectionAnalysisFailure("SQL error", e);
                }
            }
        }
        // Both paths end here: a partial resolution that could not be completed from the database
        // is reported as a failure.
        if (!rs.resolved()) {
            throw new SqlInjectionAnalysisFailure(dotted + " not found in database");
        }
        return rs.symbol;
    }

    /**
     * Resolve a Dotted to a Symbol by first walking the dotted up the current and enclosing
     * scopes searching for a SymbolTable.  If a scope is found we iterate the Dotted using the
     * scope as a starting point.  If no SymbolTable is found we use a 'generic' placeholder as
     * the base scope.
     * @param dotted
     * @throws SqlInjectionAnalysisFailure
     */
    ResolvedSymbol resolveDotted(Dotted dotted) throws SqlInjectionAnalysisFailure {
        // An empty name resolves to this scope with nothing left over.
        if (dotted.size() < 1) return new ResolvedSymbol(dotted, this);
        // One counter is shared by every loop below, so the whole resolution is limited to about
        // 10000 steps before an InternalError.
        int deadman = 10000;

        // Determine initial resolution
        String nextDot = dotted.get(0);
        // The first component is looked up from the innermost scope outward. Names in scopes that
        // are database packages may be fetched along the way.
        SymbolTable scope = this;
        Symbol sym = scope.getLocalDeclaration(nextDot);
        while (sym == null && scope.enclosingScope != null) {
            if (--deadman < 0) throw new InternalError("Scope loop detected");
            scope = scope.enclosingScope;
            sym = scope.getLocalDeclaration(nextDot);
        }
        if (sym == null) {
            // Names not declared in any enclosing scope are next looked for in the current user's
            // schema.
            SymbolTable userScope = getCurrentUserScope();
            if (userScope != null) {
                scope = userScope;
                sym = userScope.getLocalDeclaration(nextDot);
            }
        }
        // Only single-component names can be predefined constants or members of SYS.STANDARD. A
        // constant match returns its ready-made result at once.
        if (sym == null && dotted.size() == 1) {
            // check for predefined constant
            ResolvedSymbol constSym = PredefinedConstants.constants.get(nextDot);
            if (constSym != null) {
                return constSym;
            }
            // check for STANDARD package
            scope = getPackage("SYS", "STANDARD");
            if (scope != null) {
                sym = scope.getLocalDeclaration(nextDot);
            }
        }
        // Check the SYS schema
        if (sym == null && !nextDot.equals("SYS")) {
            scope = schemas.get("SYS");
            if (scope != null) {
                sym = scope.getLocalDeclaration(nextDot);
            }
        }
        // When nothing matched, a reference made inside a database package resolves to a
        // placeholder of the dangerous type. Outside such packages the name is a parse failure.
        if (sym == null) {
            // If one of the enclosing scopes is a database package resolve
            // down to generic type

            scope = this;
            while (scope != null) {
                if (--deadman < 0) throw new InternalError("Scope loop");
                if (scope.isDbPackage()) {
                    // Resolve to unspecified
                    return new ResolvedSymbol(new Dotted(dotted, 1),
                            Symbol.createSymbolForType(scope, nextDot, PlsqlType.dangerousType(), null, null));
                }
                scope = scope.enclosingScope;
            }
            throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE, dotted);
        }

        // Walks the remaining components, switching on the current symbol's type class. A continue
        // moves on to the next step, while a break in the switch ends the walk with components
        // possibly left over.
        int dotIdx = 1;
        scope = null;
        while (dotIdx < dotted.size()) {
            if (--deadman < 100) {
                if (deadman < 0) throw new InternalError("Excessive looping");
            }
            nextDot = dotted.get(dotIdx);

            switch (sym.getType().getTypeClass()) {
                // Functions are resolved with no arguments. The symbol is replaced by one of the
                // result type without advancing dotIdx, so the same component is then applied to
                // that result.
                case FUNCTION:
                    // Need to determine which function based on arguments, we don't currently
                    // do that for these.
                    Symbol.FunctionSym func = (Symbol.FunctionSym) sym;
                    // XXX overloaded
                    PlsqlType.Function.FuncFormalResolved resolved = func.getType().resolveArguments(Collections.emptyList());
                    if (resolved == null) break;
                    PlsqlType resultType = resolved.getResultParm().getType();
                    sym = Symbol.createSymbolForType(null, "functionCall", resultType, null, null);
                    if (sym.getType().getTypeClass() != PlsqlType.TYPECLASS.FUNCTION) continue;
                    break;
                // Whether or not the component is a collection method, the index advances and the
                // walk ends. For example, "t.COUNT" yields a NUMBER with nothing left, while
                // "t.foo" keeps the collection symbol.
                case COLLECTION:
                    //
                    // Collection interface methods
                    //
                    if (collectionMethods.contains(nextDot)) {
                        sym = new Symbol(null, nextDot, new PlsqlType.Scalar(PlsqlType.ScalarType.NUMBER), null, null);
                    }
                    ++dotIdx;
                    break;
                // The field is looked up locally. A missing field stops the walk, so that
                // component remains and resolved() reports false.
                case RECORD:
                    SymbolTable record = (SymbolTable) sym;
                    Symbol field = record.getLocalDeclaration(nextDot);
                    if (field == null) break;
                    sym = field;
                    ++dotIdx;
                    continue;
                // With dotted "e.SQLERRM", dotIdx is 1 and the size is 2, so the check below
                // passes and SQLERRM is left over in the result.
                case EXCEPTION:
                    // Unlike collection methods above, DO NOT increment dotIdx, because the next thing
                    // is the method invocation such as .sqlerrm, which we will just skip
                case SCALAR:
                    // A scalar may be followed by at most one more component. For example, "s.a.b"
                    // with s scalar fails here.
                    if (dotIdx < dotted.size() - 1) {
                        throw new SqlInjectionAnalysisFailure("Resolving " + dotted + " had left-over component(s) ");
                    }
                    break;
                // The member is looked up in the nested scope, which fetches it from the database
                // if that scope is a database package. Otherwise the loader is asked using the
                // scope's name and its parent's name.
                case SCOPE:
                    // XXX assert dotted.size() == 1 ?
                    SymbolTable newScope = (SymbolTable) sym;
                    sym = newScope.getLocalDeclaration(nextDot);
                    if (sym == null) {
                        String owner = "";
                        String packageName = newScope.name;
                        if (newScope.enclosingScope != null) {
                            owner = newScope.enclosingScope.name;
                        }
                        if (packageName.length() > 0 && owner.length() > 0) {
                            try {
                                // Unlike resolveWithDb, the symbol returned by the loader is used
                                // directly.
                                sym = loadDbRefs.loadDbSymbol(this, owner, packageName, nextDot);
                            } catch (SQLException e) {
                                throw new SqlInjectionAnalysisFailure("SQL error", e);
                            }
                        }
                        if (sym == null) {
                            throw new SqlInjectionAnalysisFailure(dotted + " not found in database");
                        }
                    }
                    ++dotIdx;
                    continue;
                default:
                    throw new IllegalStateException("Unexpected TypeClass " + sym.getType().getTypeClass());
            }
            // Reached only through a break in the switch, and it ends the walk.
            break;
        }
        assert sym != null;
        // The result carries the components from dotIdx onward as the unresolved remainder.
        return new ResolvedSymbol(new Dotted(dotted, dotIdx), sym);
    }

    /**
     * Lookup locally declared symbol, performing database fetch if one is not found *and*
     * the SymbolTable is a database package
     *
     * @param name
     * @return Symbol or null if not found
     * @throws SqlInjectionAnalysisFailure
     */
    Symbol getLocalDeclaration(String name) {
        name = canonicalize(name);
        Symbol symbol = symbols.get(name);
        if (symbol == null && isDbPackage()) {
            try {
                loadDbRefs.loadDbSymbol(this, dbPackage.get(0), dbPackage.get(1), name);
                symbol = symbols.get(name);
            } catch (SQLException e) {
                throw new SqlInjectionAnalysisFailure("SQL error", e);
            }
        }
        return symbol;
    }

    /**
     * Uses the name exactly as given, with no upper-casing and no database fetch.
     */
    Symbol getLocalDeclarationNoDB(String name) {
        return symbols.get(name);
    }

    /**
     * Dispatches to the hook in the current metadata, which may have been inherited from the
     * parent at construction.
     */
    void cont() {
        meta.cont.accept(this);
    }
    void exit() {
        meta.exit.accept(this);
    }
    void retrn(ValueNode.ExprNode expr) {
        meta.retrn.accept(expr, this);
    }

    public SymbolTable getEnclosingScope() {
        return enclosingScope;
    }

    /**
     * @return names of the enclosing scopes and this one, outermost first
     */
    public Dotted getDotted() {
        Dotted ret;
        if (enclosingScope == null) {
            ret = new Dotted();
        } else {
            ret = enclosingScope.getDotted();
        }
        if (scopeType != ScopeType.TOPLEVEL && name.length() > 0) {
            ret.add(name);
        }
        return ret;
    }

    Map<String, Symbol> getSymbols() {
        return symbols;
    }

    /** Name of database package if this scope was loaded from DB */
    Dotted getDbPackage() {
        return dbPackage;
    }

    /** Returns true if this scope is a database package loaded from database */
    boolean isDbPackage() {
        return dbPackage != null;
    }

    /**
     * Set hook called on a return, returns old hook
     * @param retrnHook is called on return
     * @returns previous retrn hook
     */
    public BiConsumer<ValueNode.ExprNode, SymbolTable> hookRetrn(BiConsumer<ValueNode.ExprNode, SymbolTable> retrnHook) {
        BiConsumer<ValueNode.ExprNode, SymbolTable> old = meta.retrn;
        meta.retrn = retrnHook;
        return old;
    }

    /**
     * Canonicalize name for symbol table
     * @param name Name to be canonicalized
     * @return canonicalized result
     */
    public static String canonicalize(String name) {
        // Uses String.toUpperCase, which follows the default locale.
        return name.toUpperCase();
    }

    public void setReadHook(Function<Usage, Usage> readHook) {
        meta.read = readHook;
    }

    public Function<Usage, Usage> getReadHook() {
        return meta.read;
    }

    public void setWriteHook(Function<Usage, Usage> writeHook) {
        meta.write = writeHook;
    }

    public Function<Usage, Usage> getWriteHook() {
        return meta.write;
    }

    public Consumer<SymbolTable> hookContinue(Consumer<SymbolTable> contHook) {
        Consumer<SymbolTable> old = meta.cont;
        meta.cont = contHook;
        return old;
    }

    public Consumer<SymbolTable> hookExit(Consumer<SymbolTable> exitHook) {
        Consumer<SymbolTable> old = meta.exit;
        meta.exit = exitHook;
        return old;
    }

    public BiConsumer<EnumSet<PlsqlException>, ParseNode> hookExceptions(BiConsumer<EnumSet<PlsqlException>, ParseNode> exceptionsHook) {
        BiConsumer<EnumSet<PlsqlException>, ParseNode> old = meta.exceptions;
        meta.exceptions = exceptionsHook;
        return old;
    }
    public void exceptions(EnumSet<PlsqlException> exceptions, ParseNode pos) {
        meta.exceptions.accept(exceptions, pos);
    }

    /**
     * Saves a copy of the current hooks. Any hooks changed between this call and popMetadata are
     * discarded when the copy is restored.
     */
    public void pushMetadata() {
        metadataStack.push(new Metadata(meta));
    }
    public void popMetadata() {
        meta = metadataStack.pop();
    }

    /**
     * Finds this scope's name by scanning the parent's symbols for an equal entry. With global set
     * it also prints every enclosing scope, and the top scope lists the schema names.
     */
    void dump(boolean global) {
        String ourName;
        if (enclosingScope != null) {
            ourName = "[NOT FOUND in enclosing";
            Iterator<Map.Entry<String, Symbol>> iterator = enclosingScope.symbols.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Symbol> e = iterator.next();
                if (e.getValue().equals(this)) {
                    ourName = e.getKey();
                    break;
                }
            }
        } else {
            ourName = "[Top]";
        }
        System.out.println(ourName + " " + scopeType + " meta[" + metadataStack.size() + "]");
        for (Map.Entry<String, Symbol> nameEntry : symbols.entrySet()) {
            String name = nameEntry.getKey();
            Symbol symbol = nameEntry.getValue();
            System.out.println(name + ": " + symbol);
        }
        if (global && enclosingScope != null) {
            enclosingScope.dump(global);
        }
        if (enclosingScope == null) {
            System.out.println("Schemas:");
            for (String schema : schemas.keySet()) {
                System.out.print(" " + schema);
            }
            System.out.println();
        }
    }

    /**
     * Metadata that's scoped to this SymbolTable, i.e., has to walk enclosingScope chain.
     */
    class Metadata {
        Usage loopContinue;
        Usage loopExit;
        /** Write pre-processing hook. */
        Function<Usage, Usage> write;
        /** Read pre-processing hook. */
        Function<Usage, Usage> read;
        Consumer<SymbolTable> cont;
        Consumer<SymbolTable> exit;
        BiConsumer<ValueNode.ExprNode, SymbolTable> retrn;

        BiConsumer<EnumSet<PlsqlException>, ParseNode> exceptions;

        /**
         * Identity and no-op defaults let the dispatch methods call hooks without null checks, as
         * long as callers never install null.
         */
        private Metadata() {
            loopContinue = null;
            loopExit = null;
            write = usage -> usage;
            read = usage -> usage;
            cont = scope -> {};
            exit = scope -> {};
            retrn = (expr, scope) -> {};
            exceptions = (errors, pos) -> {};
        }
        /**
         * Shallow copy: the hook objects and usages are shared with the source, and only the
         * references are duplicated.
         */
        private Metadata(Metadata meta) {
            this.loopContinue = meta.loopContinue;
            this.loopExit = meta.loopExit;
            this.write = meta.write;
            this.read = meta.read;
            this.cont = meta.cont;
            this.exit = meta.exit;
            this.retrn = meta.retrn;
            this.exceptions = meta.exceptions;
        }
    }

    /**
     * A scope whose members are the record's fields, so the RECORD case of resolveDotted can look
     * up fields with getLocalDeclaration.
     */
    static class RecordSym extends SymbolTable {
        PlsqlType.Record record;
        RecordSym(String name, SymbolTable enclosingScope, LinkedHashMap<String, PlsqlType> fieldList, Loc loc) {
            this(name, enclosingScope, new PlsqlType.Record(fieldList), loc);
        }

        RecordSym(String name, SymbolTable enclosingScope, PlsqlType.Record record, Loc loc) {
            super(name, enclosingScope, ScopeType.RECORD, record, loc);
            this.record = record;
            // A record with no field map yields an empty scope.
            if (record.fields == null) return;
            for (Map.Entry<String, PlsqlType> field : record.fields.entrySet()) {
                String fieldName = field.getKey();
                PlsqlType type = field.getValue();
                // Each field symbol is created with this record as its scope.
                Symbol.createSymbolForType(this, fieldName, type, loc, null);
            }
        }

    }
}
