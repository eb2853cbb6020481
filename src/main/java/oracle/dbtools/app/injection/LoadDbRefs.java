/*
 * Reads PL/SQL package, function and type declarations from the database's data dictionary views
 * and turns them into symbols in a SymbolTable, running every query through the DBUtil created for
 * the connection in the constructor. loadAllPackages registers each owner/package pair,
 * loadPackage reads all functions of one package, and loadDbSymbol resolves a single
 * owner.package.object on demand. loadDbSymbol tries a type first (collection or record) and falls
 * back to a function. Function rows are grouped by storeFunctions into one argument list per
 * subprogram, and storeFunction turns each list into a new FunctionSym or an extra signature on an
 * existing one. searchedSymbols persists across calls so each triple is looked up in the database
 * at most once.
 */
package oracle.dbtools.app.injection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.db.DBUtil;

/**
 * Class to load DB packages, functions and types from the database.
 * 
 */
public class LoadDbRefs {

	/**
	 * Records every owner/package/object triple passed to loadDbSymbol; only the key's presence
	 * matters, and because put is atomic only one caller per triple sees null and goes on to
	 * query.
	 */
	ConcurrentHashMap<TripleString, Object> searchedSymbols = new ConcurrentHashMap<>();
	
	/**
	 * get current user name.
	 * 
	 * @return user name
	 */
	String getCurrentUser() {
		// get current user name
		return dbUtil.executeReturnOneCol(GET_CURRENT_USER, Collections.emptyMap());
	}

	/**
	 * all packages and their owners from database
	 * 
	 * @param symbols table to load into
	 * @throws SQLException
	 *             if database/sql error
	 */
	void loadAllPackages(SymbolTable symbols) throws SQLException {
		// No binds are needed; the query returns each distinct owner/package pair once, ordered by
		// owner and then name.
		List<Map<String, ?>> rslt = dbUtil.executeReturnList(SELECT_ALL_OWNER_PACKAGE, Collections.emptyMap());
		for (Map<String, ?> row : rslt) {
			String owner = row.get("OWNER").toString();
			String packageName = row.get("OBJECT_NAME").toString();
			// Called only to register the pair in symbols; the return value is discarded and no
			// functions are read at this point.
			symbols.getMakeSchemaPackage(owner, packageName);
		}
		if (SqlInjectionGraph.Debug.LOAD_COUNTS.debug){
			 System.out.println("Owner/Packages read: "+rslt.size());
		}
	}

	/**
	 * Returns null when the triple was already searched, when it is neither a type nor a function,
	 * or when a collection's element type cannot be resolved; found types are also defined under
	 * owner.package.object in the top scope so later resolutions need no query.
	 */
	Symbol loadDbSymbol(SymbolTable symbols, String owner, String packageName, String objectName) throws SQLException {
		// A repeated request returns null even if the first one found a symbol, so callers must
		// then take the symbol from the symbol table; a failed first lookup is never retried.
		if (searchedSymbols.put(new TripleString(owner, packageName,objectName),true)!=null){
			// symbol has already been requested, so the database is not queried again
			return null;
		}
		SymbolTable topScope = symbols.getTopScope();
		Map<String, String> binds = new HashMap<String, String>();
		binds.put("OWNER", owner);
		binds.put("PACKAGE", packageName);
		binds.put("OBJECT", objectName);
		// The same read-only bind map serves up to three queries below, each of which binds OWNER,
		// PACKAGE and OBJECT.
		binds = Collections.unmodifiableMap(binds);
		
		List<Map<String, ?>> rows = dbUtil.executeReturnList(SELECT_TYPE_ATTRIBUTES, binds);
		if(rows.size()==0){
			// not a type, so look for a function
			rows = dbUtil.executeReturnList(SELECT_SINGLE_FUNCTION, binds);
			// The single-function query filters by object name, so all overloads of that name
			// merge into one FunctionSym and the result holds at most one entry.
			List<Symbol.FunctionSym> storedFunctions = storeFunctions(symbols, rows);
			if (storedFunctions.size()==0){ 
				return null;
			}
			assert(storedFunctions.size()==1);
			return storedFunctions.get(0);
		}
		// all_plsql_types is queried by owner, package and type name, so at most one row is
		// expected.
		assert(rows.size()==1);
		RowMapper row = new RowMapper(rows.get(0));
		int attributes = row.getInt("ATTRIBUTES");
		
		// A count of 0 is taken to mean a collection, whose element type is then read from
		// ALL_PLSQL_COLL_TYPES; otherwise the type is treated as a record with that many fields.
		if (attributes==0){
			// no attributes means it is a collection
			 rows = dbUtil.executeReturnList(SELECT_COLLECTION_TYPE, binds);
			 // Zero or several element rows are reported as SAF_DB_CORRUPT rather than guessed at.
			 if (rows.size()!=1){
				 throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_DB_CORRUPT, "element type for collection ", objectName);
			 }
			row = new RowMapper(rows.get(0));
			String elem_type_owner = row.get("ELEM_TYPE_OWNER");
			String elem_type_package = row.get("ELEM_TYPE_PACKAGE");
			String elem_type_name = row.get("ELEM_TYPE_NAME");
			String coll_type = row.get("coll_type");
			Dotted fullyQualifiedElem = new Dotted(elem_type_owner, elem_type_package, elem_type_name);
			// The element type is looked up by its full owner.package.name through the top scope;
			// if that fails, nothing is defined and null is returned.
			SymbolTable.ResolvedSymbol rs = topScope.resolveDotted(fullyQualifiedElem);
			if (rs==null || rs.symbol==null){
				return null;
			}
			PlsqlType.Collection coll = new PlsqlType.Collection(rs.symbol.getType());
			Symbol collSym = Symbol.createSymbolForType(null, objectName, coll, null, null);
			// Defining the symbol in the top scope under its full name lets later resolveDotted
			// calls find it without another query.
			topScope.defineFullyQualified(new Dotted(owner, packageName, objectName), collSym, null);
			return collSym;
		}
		// look for attributes
		rows = dbUtil.executeReturnList(SELECT_RECORD_FIELDS, binds);
		LinkedHashMap<String,PlsqlType> fields=new LinkedHashMap<>();
		int fieldCount = 0;
		for (Map<String, ?> rawRow : rows) {
			fieldCount++;
			row = new RowMapper(rawRow);
			String attr_name = row.get("ATTR_NAME");
			int attr_no = row.getInt("ATTR_NO");
			String attr_type_owner = row.get("ATTR_TYPE_OWNER");
			String attr_type_package = row.get("ATTR_TYPE_PACKAGE");
			String attr_type_name = row.get("ATTR_TYPE_NAME");
			// Checks that attribute numbers run 1, 2, 3 with no gaps, matching the loop counter.
			assert(attr_no==fieldCount);
			PlsqlType type = null;
			// A type with a non-empty owner and package is a package-declared type resolved
			// through the top scope; otherwise the name is a built-in scalar, e.g. an empty owner
			// with type name VARCHAR2 gives a Scalar built from fromString("VARCHAR2").
			if (attr_type_owner!=null && attr_type_package!=null &&
					attr_type_owner.length()!=0 && attr_type_package.length()!=0){
				SymbolTable.ResolvedSymbol rs = topScope.resolveDotted(new Dotted(attr_type_owner, attr_type_package, attr_type_name));
				if (rs!=null){
					type = rs.symbol.getType();
				}
			}else{
				type = new PlsqlType.Scalar(PlsqlType.ScalarType.fromString(attr_type_name));
			}
			// A package type that the top scope cannot resolve stops the analysis with
			// SAF_BAD_PARSE instead of producing a record with an untyped field.
			if (type==null){
				throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_BAD_PARSE
						, "Type not understood:"+attr_type_name);
			}
			fields.put(attr_name, type);
		}
		assert(fieldCount==attributes);
		PlsqlType.Record record = new PlsqlType.Record(fields);
		Symbol recordSym = Symbol.createSymbolForType(null, objectName, record, null, null);
		topScope.defineFullyQualified(new Dotted(owner, packageName, objectName), recordSym, null);
		return recordSym;
	}

	/**
	 * Load the functions of a package.
	 * 
	 * @param symbols
	 *            symbol table which provides types for loaded signatures
	 * @param owner
	 *            a schema
	 * @param packageName
	 *            identifier of a package
	 * @return number of functions stored
	 * @throws SQLException
	 *             if unable to compile query or read the results
	 */
	int loadPackage(SymbolTable symbols, String owner, String packageName) throws SQLException {
		Map<String, String> binds = new HashMap<String, String>();
		binds.put("OWNER", owner);
		binds.put("PACKAGE", packageName);
		List<Map<String, ?>> rows = dbUtil.executeReturnList(SELECT_ALL_PACKAGE_FUNCS, binds);
		// The count is of distinct FunctionSyms, so overloads count once: a package with two
		// overloads of F and one G reports 2.
		int count = storeFunctions(symbols, rows).size();
		if (SqlInjectionGraph.Debug.LOAD_COUNTS.debug) {
			 System.out.println(owner+"/"+packageName+" read: "+count);
		}
		return count;
	}

	/**
	 * Each input row is one argument of one subprogram, and rows must arrive ordered so that each
	 * subprogram's rows are contiguous (SELECT_ORDER does this). Arguments gather in curArgs until
	 * the owner.package.object:subprogram_id key changes, then the group is flushed through
	 * storeFunction. Returns the distinct function symbols stored, in no defined order.
	 */
	private List<Symbol.FunctionSym> storeFunctions(SymbolTable symbols, List<Map<String, ?>> rows) throws SQLException {
		if (rows.size()==0){
			return Collections.emptyList();
		}
		// A set is used because every overload of a name returns the same FunctionSym from
		// storeFunction.
		Set<Symbol.FunctionSym> storedFunctions = new HashSet<>();
		int count=0;
		String curOwner = null;
		String curPackage = null;
		SymbolTable curSymbolTable = null;
		String curFuncUnique = null;
		String curFuncName = null;
		ArrayList<ParmSpec> curArgs = new ArrayList<ParmSpec>();
		// Used only by the debug output, to print each subprogram key once.
		String prevFunc = "";
		for (Map<String, ?> rawRow : rows) {
			RowMapper row = new RowMapper(rawRow);
			count++;
			String owner = row.get("OWNER");
			String packageName = row.get("PACKAGE_NAME");
			String objectName = row.get("OBJECT_NAME");
			Integer subprogram = row.getInt("SUBPROGRAM_ID");
			String argName = row.get("ARGUMENT_NAME");
			int argPos = row.getInt("POSITION");
			String dataType = row.get("DATA_TYPE");
			String dataLength = row.get("DATA_LENGTH");
			String inOut = row.get("IN_OUT"); // parameter mode, may be null (RETURN has
												// that)
			String typeName = row.get("TYPE_NAME"); // data dictionary type (VARCHAR2)
			String typeSubname = row.get("TYPE_SUBNAME");
			String typeLink = row.get("TYPE_LINK");
			String typeObjectType = row.get("TYPE_OBJECT_TYPE");
			String plsType = row.get("PLS_TYPE"); // PL/SQL type
			Integer charLength = row.getInt("CHAR_LENGTH");
			String charUsed = row.get("CHAR_USED"); // B=bytes, C=characters
			boolean defaulted = "Y".equals(row.get("DEFAULTED")); // has a default value
			// Key for one subprogram, e.g. HR.PKG.F:3; overloads of F differ only in the number
			// after the colon.
			String funcUnique = owner + "." + packageName + "." + objectName
					+ ":" + subprogram;
			Symbol.FunctionSym func = null;
			boolean newFunc = false;
			// On a package change, the pending function must be flushed into the old package's
			// table before curSymbolTable is switched to the new one.
			if (!owner.equals(curOwner)
					|| !packageName.equals(curPackage)
					|| count==0) {
				// new package
				newFunc = true;
				if (curFuncName!=null){
					func = storeFunction(curSymbolTable, curFuncName, curArgs);
				}
				curFuncName = objectName;
				curOwner = owner;
				curPackage = packageName;
				curSymbolTable = symbols.getMakeSchemaPackage(owner, packageName);
			} else if (!funcUnique.equals(curFuncUnique)) {
				newFunc = true;
				func = storeFunction(curSymbolTable, curFuncName, curArgs);
				curFuncName = objectName;
			}
			if (func!=null){
				storedFunctions.add(func);
			}
			if (newFunc) {
				curFuncUnique = funcUnique;
				curFuncName = objectName;
				// A fresh list is created instead of clearing, so the list just handed to
				// storeFunction is not modified afterwards.
				curArgs = new ArrayList<ParmSpec>();
			}
			// Only printed in debug mode, to show the raw columns next to the ParmSpec built from
			// them.
			String param = argPos + ":" + argName + " " + dataType + "("
					+ dataLength + " " + charUsed + "/" + charLength + ") "
					+ inOut + " " + typeName + "-" + typeSubname + "-"
					+ typeLink + "-" + typeObjectType + "-" + plsType;
			SqlInjectionGraph.ParameterMode mode = SqlInjectionGraph.ParameterMode.parse(inOut);
			ParmSpec arg;
			// Without PLS_TYPE, the DATA_TYPE string picks a composite type in the ParmSpec
			// constructor, and the defaulted flag is not passed on; with PLS_TYPE, a scalar type
			// is built and defaulted is kept.
			if (plsType == null) {
				arg = new ParmSpec(argPos, argName, dataType, mode);
			} else {
				PlsqlType type = new PlsqlType.Scalar(PlsqlType.ScalarType
						.fromString(plsType));
				arg = new ParmSpec(argPos, argName, type, mode, false,
						defaulted);
			}
			if (SqlInjectionGraph.Debug.DB_FUNCS.debug) {
				if (!funcUnique.equals(prevFunc)) {
					System.out.println(funcUnique);
					prevFunc = funcUnique;
				}
				System.out.println("    " + arg
						+ " <=== " + param);
			}
			curArgs.add(arg);
		}
		// Flushes the last group, which never triggers a key change; the empty check at the top
		// guarantees curSymbolTable and curFuncName are set here.
		Symbol.FunctionSym func = storeFunction(curSymbolTable, curFuncName, curArgs);
		storedFunctions.add(func);
		if (SqlInjectionGraph.Debug.DB_FUNCS.debug) {
			System.out.println("Total rows " + count);
			System.out.flush();
		}
		return new ArrayList<Symbol.FunctionSym>(storedFunctions);

	}

	/**
	 * Looks the name up only among the package's local declarations; an existing FunctionSym
	 * receives the arguments as a further overload signature, otherwise a new FunctionSym is
	 * created. Both record a database-declaration location built from the package's Dotted.
	 */
	private Symbol.FunctionSym storeFunction(SymbolTable curSymbolTable,
			String curFuncName, ArrayList<ParmSpec> curArgs) {
		assert(curFuncName!=null); // because method is not meant to accept null as function name
		Symbol symbol = curSymbolTable.getLocalDeclarationNoDB(curFuncName);
		if (symbol!=null && !(symbol instanceof Symbol.FunctionSym)){
			// a symbol of the same name that is not a function is already declared
			throw new SqlInjectionAnalysisFailure("Database appears to have overloaded "+symbol+" with a function "+curFuncName);
		}
		Symbol.FunctionSym func = (Symbol.FunctionSym)symbol;
		Dotted dotted = curSymbolTable.getDotted();
		Loc loc = new Loc(dotted);
		if (func == null) {
			// Loc keeps the Dotted it is given, so appending the name here also makes a new
			// function's location read as the package path plus the function name; an added
			// overload's location stays the package path.
			dotted.add(curFuncName);
			func = new Symbol.FunctionSym(curSymbolTable, curFuncName, curArgs, loc, loc);
		} else {
			func.addSignature(new FuncFormal(curArgs, loc, loc));
		}
		if (SqlInjectionGraph.Debug.DB_FUNCS.debug) {
			System.out.println("DB: " + func);
		}
		return func;
	}
    private final Connection m_conn;
    private final DBUtil dbUtil;

	LoadDbRefs(Connection connection) throws SQLException {
		m_conn=connection;
		// Each instance runs all of its queries through the DBUtil obtained for this connection.
		this.dbUtil = DBUtil.getInstance(m_conn);
	}

	/**
	 * Value key for searchedSymbols; equals and hashCode compare all three strings and accept null
	 * in any of them.
	 */
	static class TripleString {
		String first;
		String second;
		String third;
		TripleString(String first, String second, String third){
			this.first=first;
			this.second=second;
			this.third=third;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((first == null) ? 0 : first.hashCode());
			result = prime * result + ((second == null) ? 0 : second.hashCode());
			result = prime * result + ((third == null) ? 0 : third.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// getClass comparison means an instance of a subclass never equals a TripleString.
			if (getClass() != obj.getClass())
				return false;
			TripleString other = (TripleString) obj;
			if (first == null) {
				if (other.first != null)
					return false;
			} else if (!first.equals(other.first))
				return false;
			if (second == null) {
				if (other.second != null)
					return false;
			} else if (!second.equals(other.second))
				return false;
			if (third == null) {
				if (other.third != null)
					return false;
			} else if (!third.equals(other.third))
				return false;
			return true;
		}
	}

	static final String GET_CURRENT_USER = "select user from dual";

	static final String SELECT_ALL_OWNER_PACKAGE = "select distinct owner, object_name from all_procedures  order by owner, object_name";

	/**
	 * Joins all_procedures and all_arguments by object and subprogram id, restricted to the OWNER
	 * and PACKAGE binds; the trailing space lets further conditions be appended directly.
	 */
	private static final String SELECT_FIELDS = "select distinct "
		+ "aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, "
		+ "aa.argument_name, aa.position, aa.data_type, aa.data_length, aa.in_out, "
		+ "aa.type_name, aa.type_subname, aa.type_link, aa.type_object_type, aa.pls_type, aa.char_length, aa.char_used, aa.defaulted "
		+ "from all_procedures ap, all_arguments aa "
		+ "where aa.object_id = ap.object_id "
		+ "and ap.subprogram_id = aa.subprogram_id "
		+ "and aa.package_name = ap.object_name "
		+ "and aa.owner = :OWNER "
		+ "and aa.package_name = :PACKAGE ";
		/**
		 * Sorting by subprogram_id before position keeps each subprogram's arguments together and
		 * in order, which the grouping in storeFunctions depends on.
		 */
		private static final String SELECT_ORDER = " order by aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.position ";
	private static final String SELECT_ALL_PACKAGE_FUNCS = SELECT_FIELDS+SELECT_ORDER;
	/**
	 * Adds an OBJECT bind so that only the subprograms with that name, including all overloads,
	 * are returned.
	 */
	private static final String SELECT_SINGLE_FUNCTION = SELECT_FIELDS+" and aa.object_name = :OBJECT "+SELECT_ORDER;
	// object attributes
	private static final String SELECT_TYPE_ATTRIBUTES="select attributes from all_plsql_types where owner = :OWNER and package_name = :PACKAGE and type_name = :OBJECT";
	private static final String SELECT_RECORD_FIELDS="select attr_type_owner, attr_type_package, attr_name, attr_no, attr_type_name from all_plsql_type_attrs where owner = :OWNER and package_name = :PACKAGE and type_name = :OBJECT order by attr_no";
	// collection base type 
	private static final String SELECT_COLLECTION_TYPE="select elem_type_owner, elem_type_package, elem_type_name, coll_type from ALL_PLSQL_COLL_TYPES where owner = :OWNER and package_name = :PACKAGE and type_name = :OBJECT";
	private static final String SELECT_TYPE="select distinct aa.owner, aa.package_name, aa.subprogram_id, aa.object_name, aa.overload, aa.argument_name, aa.position, aa.data_type, aa.data_length, aa.in_out, aa.type_name, aa.type_subname, aa.type_link, aa.type_object_type, aa.pls_type, aa.char_length, aa.char_used, aa.defaulted from all_plsql_types at, all_arguments aa where aa.object_id = ap.object_id and ap.subprogram_id = aa.subprogram_id and aa.package_name = ap.object_name and aa.owner = :OWNER and aa.package_name = :PACKAGE ";
}
