/*
 * Changes an Oracle account's password while connecting, then logs in again with the new password
 * and returns that session. For a thin URL it first tries the thin driver and then the same URL
 * rewritten to oci8, passing the new password under each driver's own property key. The connection
 * that performs the change is closed at once; a second login with a plain "password" property on
 * the original URL checks the change. That URL and those properties are also stored in the script
 * context. On failure, the first driver error is rethrown, or the caller's original error if none
 * was recorded.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class ResetPasswordHelper {
	public static final String NEW_PWD = "OCINewPassword";
	public static final String THIN_NEW_PWD = "oracle.jdbc.newPassword";
	private static final Logger LOGGER = Logger.getLogger(ResetPasswordHelper.class.getName());
	/**
	 * Requires a non-null URL and props. Returns an open connection logged in with newPassword, or
	 * throws a SQLException from the attempts or, failing that, firstError.
	 */
	public Connection resetAndReconnect(ScriptRunnerContext ctx, String username, String urlOrig, Properties props, String newPassword, Throwable firstError) throws Throwable {
		Connection conn = null;
		String url = urlOrig;
        boolean reset_ok = false;
        boolean reportFirstError = true;
        boolean alsoTryThick = false;


        // Case-insensitive prefix test using Locale.US, so the locale cannot change how the
        // letters are lowercased.
        if (url.toLowerCase(Locale.US).startsWith("jdbc:oracle:thin")) {
            alsoTryThick = true;
        }
        SQLException toReport =null;


        // Example: "jdbc:oracle:thin:@h:1521/s" gives the attempts "jdbc:oracle:thin:@h:1521/s"
        // then "jdbc:oracle:oci8:@h:1521/s".
        String[] tryMultiple=null;
        if(alsoTryThick){
        	tryMultiple = new String[2];
            tryMultiple[0] = url;
            tryMultiple[1] = url.replaceFirst("jdbc:oracle:thin", "jdbc:oracle:oci8");
        }else{
        	tryMultiple = new String[1];
            tryMultiple[0] = url;
        }
        // Working copy, so the caller's props are never given the new-password keys.
        Properties localProps = new Properties();
        localProps.putAll(props);
        
        for(String current:tryMultiple){
        		String newPwd = newPassword;
        		try {
        			localProps.setProperty(NEW_PWD, newPassword);
        			// localProps is reused across attempts, so the key set for the other driver on
        			// an earlier pass must be removed before this one.
        			if(current.startsWith("jdbc:oracle:thin")){
        				localProps.remove(NEW_PWD);
        				localProps.setProperty(THIN_NEW_PWD, newPwd);
        			}else{
        				localProps.remove(THIN_NEW_PWD);
        				localProps.setProperty(NEW_PWD, newPwd);
        			}
        			conn = DriverManager.getConnection(current, localProps);
        			reset_ok = true;
        			break;
        		}
        		catch (SQLException e) {
        			// reportFirstError is always true here, so only the first failing attempt's
        			// exception is kept and later ones are dropped.
        			if(reportFirstError){
        				if(toReport==null){
        					toReport = e;
        				}
        			}
        		}
        		finally {
        			// Runs on success too: the connection that changed the password is closed here
        			// and conn reset to null, so the login below opens a fresh session.
        			try {
        				if (conn != null) {
        					conn.close();
        					conn = null;
        				}
        			}
        			catch (Exception e) { }
        		}
        	
        }
		if (reset_ok) {
			conn = null;
            // Fresh copy without either new-password key, so the stored props and the check login
            // carry only the new password, not a change request.
            Properties testProps = new Properties();
            testProps.putAll(props);
            testProps.remove(NEW_PWD);
            testProps.remove(THIN_NEW_PWD);
            testProps.setProperty("password", newPassword);
            try {
                // The context is updated before connecting, so these values are stored even when
                // the login below fails.
                if (ctx != null) {
                    ctx.putProperty("cli.conn.url", urlOrig);
                    ctx.putProperty("cli.conn.props", testProps);
                }
                conn = DriverManager.getConnection(urlOrig, testProps);
            }
            catch (SQLException ex) {
                toReport = ex;
                reset_ok = false;
            }
        }
        // A missing or closed connection always ends in an exception; a recorded SQLException
        // takes precedence over the caller-supplied firstError.
        if(conn==null||conn.isClosed()){
        	if(toReport!=null){
        		throw toReport;
        	}else{
        		throw firstError;
        	}
        }else{
        	return conn;
        }
	}
}
