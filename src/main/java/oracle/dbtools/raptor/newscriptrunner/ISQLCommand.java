/*
 * Declares the contract for one parsed script statement. It carries the statement's SQL text in
 * original, modified, lowercased, trimmed and terminator-appended forms, plus its statement class
 * and subtype and its source line range. It also holds bind values, batch statements, timing,
 * nesting depth and a failure flag. The string constants are keys for the generic
 * getProperty/setProperty bag.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtResultType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public interface ISQLCommand {
	/**
	 * Keys for getProperty and setProperty; the bag is keyed by these exact strings, so a
	 * misspelled key just reads back whatever that other key holds.
	 */
	public static final String PROP_STATUS_BOOLEAN = "prop_status_boolean";
	public static final String PROP_STRING = "prop_file_string";
	public static final String PROP_PRINTED_STRING = "prop_printed_string";
	public static final String PROP_ERROR_STRING = "prop_error_string";
	/**
	 * Interface fields are implicitly public static final, so these are constants exactly like the
	 * ones above even without the static keyword.
	 */
	public final String PROP_IS_WRAPPED = "prop_is_wrapped";
	public final String PROP_DBMS_OUTPUT_CALLED = "prop_dbms_output_called";
	public final String PROP_POST_SUBSTITUTION = "prop_post_substitution";
	public final String PROP_POST_ENVVAREXPANSION = "prop_post_env_var_expansion";
	
	public String getLoweredTrimmedNoWhitespaceSQL();
	public String getLoweredTrimmedSQL();
	public boolean getRunnable();

	public boolean getExecutable();

	public void setRunnable(boolean runnable);

	public void setExecutable(boolean b);
	
	public String getSql();
	public void setSql(String sql);
	
	public oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType getStmtClass();
	public void setStmtClass(StmtType outStmtClass);
		public oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType getStmtId();
		public void setStmtId(StmtSubType outStmtId);
		
		public int getLines();

		public void setLines(int incrementLines);
		
		/**
		 * Redeclaring toString (and equals below) adds no obligation for implementers, because the
		 * inherited Object methods already satisfy these abstract declarations.
		 */
		public String toString();

	public StmtResultType getResultsType();

	public void setResultsType(StmtResultType type);

	public List<Object> getBinds();
	
	public void setBinds(List<Object> rbindList);
		
	public void addBind(Object bind);

	public void setSQLOrig(String sql);

	public String getSQLOrig();

	public String getSQLOrigWithTerminator();

	public void setModifiedSQL(String modifiedSQL);

	public String getModifiedSQL();

	public void setStartLine(int count);

	public int getStartLine();

	public void setEndLine(int count);

	public int getEndLine();

	public oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType getStmtSubType();
	public oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType getStmtType();
	
	public void setStmtSubType(StmtSubType outStmtId);
	public void setStmtType(StmtType outStmtClass);

	public String getStmtProperty();
	public boolean isSqlPlusSetCmd();
	public boolean isCreateCmd();
	
	public Object getProperty(final String key);
	
	public void setProperty(String key, Object val);

	public boolean isCreateSQLCmd();

	public boolean isCreatePLSQLCmd();

	public String getStatementTerminator();

	public boolean equals(Object other);

	public long getTiming();

	public void setTiming(long timing);

	public boolean isTopLevel();

	public void setTopLevel(boolean b);

	public boolean isComplete();

	/**
	 * Only a setter that marks failure is declared; this interface offers no way to clear the flag
	 * once set.
	 */
	public void setFail();
	
	public boolean isFail();

	public String getSqlWithTerminator();
	
	public boolean isSetCompoundCmd();
	
	public String getCompoundSetcmd();

	public String getReadableType();

	/**
	 * The getter is spelled getdepth with a lowercase d while the setter is setDepth, so callers
	 * must use these exact names.
	 */
	public int getdepth();

	public void setDepth(int depth);

	public void setBatchStatements(List<String> batchStatement);

	public List<String> getBatchStatements();
	
	public Restricted.Level getRestrictedLevel();
}
