/*
 * Turns raw SQL text into a model of schemas, tables, columns and joins, kept in one static map
 * shared by every instance. addQuery strips comments, splits the text into named subqueries and
 * statements, and parses each one. It then loads metadata per schema, registers the query, and
 * resolves join columns, adding missing columns or tables. Schemas left without tables are
 * dropped, and static counters accumulate the time spent in each step.
 */
package oracle.analysis.queries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.analysis.db.DBInfoExtractor;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.DBInfo;
import oracle.schema.analysis.queryanalysis.MiscUtil;
import oracle.schema.analysis.queryanalysis.ParseSql;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.PropEnv;

public class ProcessQueries {
/**
 * Read once at class load from PropEnv, with default true; when false, queries that read from
 * another query in the same text are skipped.
 */
private static boolean processQueryTables=PropEnv.getPropEnv("processQueryTables", true);
private static HashMap<String, Schema> schemas = new HashMap<String, Schema>();//<schema name,schema object>
private static final String select="select ",with="with ";
private DBInfo dbInfo;
private Connection conn;

/**
 * A null conn makes DBInfoExtractor open its default connection, which is then adopted; a given
 * conn is kept as is.
 */
public ProcessQueries(Connection conn) {
	DBInfoExtractor ix=new DBInfoExtractor(conn);
	dbInfo=ix.dbInfo;
	this.conn=conn;
	if (conn==null)
		this.conn=ix.conn;
}

public void setConnIfNull(Connection conn) {
	if (this.conn==null)
		this.conn=conn;
}

public ProcessQueries() {
	AnalysisLogger.logDebug("ProcessQueries: Error - no connection transferred");
	DBInfoExtractor ix=new DBInfoExtractor(null);
	dbInfo=ix.dbInfo;
	this.conn=ix.conn;
}

/**
 * Cumulative nanosecond timings, static so they sum over all instances; each t-counter gets the
 * time since the previous checkpoint, c1 counts joins recorded and c2 counts tables added.
 */
public static long t1=0,t2=0,t3=0,t4=0,t5=0,t6=0,t7=0,t8=0,t9=0,t10=0,t11=0,t12=0,t13=0,t14=0,t15=0,c1=0,c2=0;
public boolean addQuery(String sql, String user) {
	long st=System.nanoTime(),et;
	StringBuilder q;
	q = ParseSql.removeCommentsAndUnRelatedQueries(sql);
	t1+=(et=System.nanoTime())-st;st=et;
	if (q==null) {
		return false;
	}
	HashMap<String, String> sba = SplitMultiQueries(q);//<query name,queryString>
	t2+=(et=System.nanoTime())-st;st=et;
	HashMap<String, ParseSql> ql=new HashMap<String, ParseSql>();
	ArrayList<String> schemaList=new ArrayList<String>();
	for (Map.Entry<String, String> entry : sba.entrySet()) {
		String str=entry.getValue(), qName=entry.getKey();
		ql.put(qName, new ParseSql(str, user, qName));
	}
	t3+=(et=System.nanoTime())-st;st=et;

	// Once addQueryIfNeeded returns false for any schema, every later call in this addQuery gets
	// false.
	boolean startQuery=true;
	for (Map.Entry<String, ParseSql> entry : ql.entrySet()) {
		ParseSql query=entry.getValue();
		if (isQueryTableAQuery(ql, query) && processQueryTables==false) {
			continue;
		}
		t4+=(et=System.nanoTime())-st;st=et;
		for (String schemaName:query.getSchema()) {
			if (dbInfo!=null) {
				try {
					// Metadata is looked up with quotes removed and the name upper-cased, so a
					// quoted Sales becomes SALES; a load failure is only logged.
					dbInfo.load(conn,schemaName.replace("\"","").toUpperCase());
				} catch (SQLException e) {
					AnalysisLogger.logDebug("Error while loading dbinfo: "+e.getMessage());
				}
			}
			Schema schema=addSchemaIfNeeded(schemaName, dbInfo);
			// A schema rejected by DBInfo aborts the whole call with false and leaves the queries
			// already registered in place.
			if (schema==null) {
				return false;
			}
			t5+=(et=System.nanoTime())-st;st=et;
			schema.setdbInfo(dbInfo);
			if (!schema.addQueryIfNeeded(query,startQuery, ql)) {
				startQuery=false;
			}
			if (!schemaList.contains(schemaName)) {
				schemaList.add(schemaName);
			}
		}
		addJoinColumns(user,query);
		t6+=(et=System.nanoTime())-st;st=et;
	}
	// Schemas this call touched that ended up with no tables are removed, so they do not linger in
	// the shared map.
	for (String schemaName:schemaList) {
		Schema schema=getSchema(schemaName);
		if (schema!=null && (schema.getTables()==null || schema.getTables().isEmpty())) {
			schemas.remove(schemaName);
		}
	}
	return true;
}

/**
 * Counts the FROM entries, with alias removed, that name another query in the same text. With
 * processQueryTables false, one match is enough: in FROM a, b where b is a WITH name, 1 of 2
 * match. Otherwise every entry must match, which an empty FROM also satisfies.
 */
private boolean isQueryTableAQuery(HashMap<String, ParseSql> ql, ParseSql query) {
	int totalTables=0,virtualTables=0;
	for (String tableName:query.getFrom()) {
		String tbl = MiscUtil.removeAliasFromName(tableName);//Remove the alias
		totalTables++;
		if (ql.containsKey(tbl)) {
			virtualTables++;
		}
	}
	if (processQueryTables) {
		return totalTables==virtualTables;//all tables in the query are virtual
	} else {
		return virtualTables>0;//at least 1 table is virtual - not a really table and needs replacing
	}
}

/**
 * Cuts the SQL text into query strings keyed by WITH name, with "" for unnamed statements; an
 * entry with the same key replaces the earlier one. Scanning runs on a lower-cased copy, but the
 * substrings come from q, so their case is kept.
 */
private static HashMap<String, String> SplitMultiQueries(final StringBuilder q){
	final String strLC=q.toString().toLowerCase().trim();
	final HashMap<String, String> res=new HashMap<String, String>();
	// ok is false inside quotes, so parentheses, semicolons and keywords inside literals or quoted
	// identifiers are ignored.
	boolean inDoubleQuote = false,inSingleQuote = false;
	boolean ok=true, withQ=false;
	String queryName="";
	int start=-1,startNest=0,nest=0, last=-1,end;
	for (int i=0;i<strLC.length();i++) {
		char c = strLC.charAt(i);
		switch (c) {
		case '"':
			if (!inSingleQuote) {
				inDoubleQuote=!inDoubleQuote;
			}
			ok=!inDoubleQuote && !inSingleQuote;
			break;
		case '\'':
			if (!inDoubleQuote) {
				inSingleQuote=!inSingleQuote;
			}
			ok=!inDoubleQuote && !inSingleQuote;
			break;
		case '(':
			if (ok) {
				nest++;
			}
			break;
		case ')':
			if (ok) {
				nest--;
				// A ")" that drops below the depth where the open SELECT began closes a subquery.
				// In "with a as (select x from t) select * from a", that select starts at depth 1,
				// and the ")" stores "select x from t" under "a".
				if (nest<startNest && start>=0) {
					res.put(queryName, q.substring(start,i));
					start=-1;startNest=0;queryName="";
					last=i;
				}
			}
			break;
		case ';':
			if (ok && start>=0) {
				if (strLC.substring(start).contains(select)) {
					res.put(queryName, q.substring(start,i));
				}
				start=-1;startNest=0;
				last=i;
			}
			break;
		case 's':
			if (ok && strLC.substring(i).startsWith(select)) {
				start=i;
				startNest=nest;
				i+=select.length()-1;
			}
			break;
		case 'w':
			if (ok && strLC.substring(i).startsWith(with)) {
				i+=with.length()-1;
				// The WITH name runs up to the index MiscUtil.traverseR returns; later top-level
				// commas, while no SELECT is open, read the next WITH names the same way.
				end=MiscUtil.traverseR(i, q);
				queryName=q.substring(i,end).trim();
				withQ=true;
				i=end;
			}
			break;
		case ',':
			if (withQ && nest==0 && start<0) {
				end=MiscUtil.traverseR(i+1, q);
				queryName=q.substring(i+1,end).trim();
				i=end;
			}
			break;
		}
	}
	// A trailing statement without ";" is kept when the last ";" or closing ")" lies more than 12
	// characters (the select length plus 5) before the end, or when there was none.
	if (ok &&
			last<strLC.length()-select.length()-5//Ignore last space etc
			&& start>=0) {
		if (last<0)
			last=0;
		res.put(queryName, q.substring(start, strLC.length()));
	}
	return res;
}

static long dbg=0;
/**
 * For every join field on the columns of the query's schemas, finds the target column in the
 * shared model. If the column is missing it is added to its table, and if the table is missing
 * too, both are added.
 */
private void addJoinColumns(String user, ParseSql query) {
	long st=System.nanoTime(),et;
	for (String schemaName:query.getSchema()) {
		Schema schema=getSchema(schemaName);
		boolean restartTableLoop;
		do {
			restartTableLoop=false;//restart the loop through the tables if we added tables
			for (Table table:schema.getTables()) {
				for (Column column:table.getColumns()) {
					for (String field:column.getJoins()) {
						Column joinColumn=getColumnByField(field,user);
						t7+=(et=System.nanoTime())-st;st=et;
						if (joinColumn==null) {
							joinColumn=addColumnByField(field,user,query);
							t8+=(et=System.nanoTime())-st;st=et;
							if (joinColumn==null) {//column does not exist, add table
								Column col=addTableAndColumnByField(field,user,query);
								t9+=(et=System.nanoTime())-st;st=et;
								if (col!=null) {
									// A new table changes the set being walked, so the field,
									// column and table loops are all left and the walk restarts
									// from the first table.
									restartTableLoop=true;
									c2++;
								}
								break;//exit field loop
							}
						}
						//for each join column, add it as a join
						column.addJoinIfNeeded(joinColumn);
						t10+=(et=System.nanoTime())-st;st=et;
						c1++;
					}
					if (restartTableLoop) {
						break;//exit column loop
					}
				}//column loop
				//update table now that it is completed
				st=System.nanoTime();
				table.updateTable(table.getName(), schema,query);
				t11+=(et=System.nanoTime())-st;st=et;
				if (restartTableLoop) {
					break;//exit table loop
				}
			}//table loop
		} while (restartTableLoop);
	}//schema loop
}

private Schema addSchemaIfNeeded(String name, DBInfo dbInfo) {
	Schema schema=getSchema(name);
	if (schema==null && (dbInfo==null || dbInfo.isValid(name))) {
		schema=new Schema(name);
		schemas.put(name,schema);
	}
	return schema;
}

private Column getColumnByField(String field, String user) {
	String f1=MiscUtil.getFirstNameFromField(field);
	String f2=MiscUtil.getSecondNameFromField(field);
	String f3=MiscUtil.getThirdNameFromField(field);
	// A two-part field is qualified with the user: with user "app", "orders.id" resolves to schema
	// app, table orders, column id.
	if (f3==null) {
		f3=f2;
		f2=f1;
		f1=user;
	}
	Schema schema=getSchema(f1);
	if (schema==null) {
		return null;
	}
	Table table=schema.getTable(f2);
	if (table==null) {
		return null;
	}
	return table.getColumn(f3);
}

private Column addColumnByField(String field, String user, ParseSql query) {
	String f1=MiscUtil.getFirstNameFromField(field);
	String f2=MiscUtil.getSecondNameFromField(field);
	String f3=MiscUtil.getThirdNameFromField(field);
	if (f3==null) {
		f3=f2;
		f2=f1;
		f1=user;
	}
	Schema schema=getSchema(f1);
	if (schema==null) {
		return null;
	}
	Table table=schema.getTable(f2);
	if (table==null) {
		return null;
	}
	return table.addColumnIfNeeded(f3,query);
}

private Column addTableAndColumnByField(String field, String user, ParseSql query) {
	long st=System.nanoTime(),et;
	String f1=MiscUtil.getFirstNameFromField(field);
	String f2=MiscUtil.getSecondNameFromField(field);
	String f3=MiscUtil.getThirdNameFromField(field);
	t12+=(et=System.nanoTime())-st;st=et;

	if (f3==null) {
		f3=f2;
		f2=f1;
		f1=user;
	}
	Schema schema=getSchema(f1);
	t13+=(et=System.nanoTime())-st;st=et;
	if (schema==null) {
		return null;
	}
	Table table=schema.addTableIfNeeded(f2,query);
	t14+=(et=System.nanoTime())-st;st=et;
	Column column=null;
	if (table!=null) {
		column=table.addColumnIfNeeded(f3,query);
		t15+=(et=System.nanoTime())-st;st=et;
	} else {
		AnalysisLogger.logDebug("Internal error: no table:"+f2);
	}
	return column;
}

//find a schema by looking for the name without worrying about case or quotes (case may be an issue where quotes left)
private Schema getSchema(String name) {
	for (Map.Entry<String, Schema> set : schemas.entrySet()) {
		if (set.getKey()!=null &&
			MiscUtil.oracleEqual(set.getValue().getName(),name)) {
			return set.getValue();
		}
	}
	return null;
}

public static HashMap<String, Schema> getSchemas() {
	return schemas;
}

}
