/*
 * Defines the unchecked exception raised when the injection analysis cannot go on, with a message
 * built from a failure-type prefix followed by the caller's tokens, each token followed by that
 * type's separator or ", ". A source snippet set afterwards is clipped to MAX_SOURCE characters
 * and appended by getMessage as " at ..." on every call. The plain string constructors leave the
 * type as SAF_UNLABELED.
 */
package oracle.dbtools.app.injection;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 
 * whenever the parse is untenable
 */
public class SqlInjectionAnalysisFailure extends RuntimeException {
  private static final long serialVersionUID = -7288795177855793818L;

  /**  Limit whileParsingSource string to this size */
  static final int MAX_SOURCE = 80;

  enum SqlInjectionFailureTypes {
    SAF_INTERNAL_ERROR("Internal error "), 
    SAF_SYNTAX_ERROR("Syntax error "), 
    SAF_TOO_MANY_FAILS("Too many parsing failures, stopping"), 
    /**
     * A null seps array makes formatMsg put ", " after every token.
     */
    SAF_RULEID("No case for grammar ruleid =", null), 
    SAF_UNLABELED("", null), 
    SAF_BAD_TYPE("Unable to resolve PL/SQL expression type "), 
    SAF_BAD_SYMB("Unable to resolve symbol "), 
    SAF_BAD_PARSE("Parsing "), 
    SAF_BAD_CLONE_FUNCFLOW("Attempt to clone used flow "), 
    SAF_DB_CORRUPT("Database corrupt ");
    String safMsg;
    String[] seps;

    SqlInjectionFailureTypes(String  msg, String[] seps) {
      this.safMsg = msg;
      this.seps = seps;
    }

    SqlInjectionFailureTypes(String msg) {
      this.safMsg = msg;
      this.seps = new String[0];
    }

    private String getMsg() {
      return safMsg;
    }

    private String[] getSeps() {
      return seps;
    }

    /**
     * Each token gets a trailing separator, the last one included; for example, SAF_BAD_SYMB with
     * the single token "x" yields "Unable to resolve symbol x, ". A null token throws
     * NullPointerException from toString.
     */
    private String formatMsg(Object[] args) {
      String ret = safMsg;
      for (int i = 0; i < args.length; i++) {
        ret += args[i].toString();
        if ((seps != null) &&(seps.length>i)) {
          ret += seps[i];
        } else {
          ret += ", ";
        }
      }
      return ret;
    }
  }

  private SqlInjectionFailureTypes safType = SqlInjectionFailureTypes.SAF_UNLABELED;

  SqlInjectionAnalysisFailure(String msg, Throwable xcause) {
    super(msg,xcause);
  }

  public SqlInjectionAnalysisFailure(String msg) {
    super(msg);
  }

  /**
   * Current intention: each call to SqlInjectionAnalysisFailure pass a unique safType and following msg tokens
   * @param safType  the failure type, supplies the message prefix
   * @param args - one or more msg token
   */
  public SqlInjectionAnalysisFailure(SqlInjectionFailureTypes safType, Object   ...args) {
    // The type is dereferenced here before the field is set, so a null type fails at this point.
    super(safType.formatMsg(args));
    this.safType = safType;
  }


  SqlInjectionFailureTypes getSafType() {
    return this.safType;
  }

   // utility routine 
  static String stackTrace(Exception e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }

  //  -------------------  extra information for 'while parsing (token\location)'

  private String whileParsingSource = null;

  @Override
  public String getMessage() {
    // The suffix is added on each call and is not stored, so the message passed to the constructor
    // stays unchanged.
    return super.getMessage() + ((whileParsingSource == null) ? "" : " at " + whileParsingSource);
  }

  public String getWhileParsingSource() {
    return whileParsingSource;
  }

  public void setWhileParsingSource(String whileParsingSource) {
    // A 100-character input keeps its first 77 characters plus "...", giving exactly 80; a null
    // input throws NullPointerException.
    if  ( whileParsingSource.length() > MAX_SOURCE ) 
      whileParsingSource = whileParsingSource.substring(0, MAX_SOURCE - 3) + "...";
    this.whileParsingSource = whileParsingSource;
  }

}
