/*
 * Supplies a JDBC connection and an empty DBInfo. With no connection given, the constructor
 * connects through a fixed URL, cuts the credentials out of it, passes them as driver Properties,
 * and retries until a connection opens. Errors are printed, not thrown, and leave both conn and
 * dbInfo null.
 */
package oracle.analysis.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.schema.analysis.queryanalysis.DBInfo;

public class DBInfoExtractor {
	public Connection conn=null;
	public DBInfo dbInfo;

public DBInfoExtractor(Connection conn) {
	String connectionStr="jdbc:oracle:thin:system/PASSWORD_PLACEHOLDER@dbhost.example:1521:orcl";
	try {
		if (conn==null) {
			this.conn=generateConnection(connectionStr);
		} else {
			this.conn=conn;
		}
		dbInfo=new DBInfo();
	} catch (Exception e) {
		System.out.println("ERROR: " + e.getMessage());
	}
}

private Connection generateConnection(String jStr) throws Exception {
	String user="",pass="";
	// The user is the text between "thin:" and the first "/", and the password is the text between
	// that "/" and the first "@": "jdbc:oracle:thin:u/p@h:1521:s" gives "u" and "p". If the
	// markers are out of order, both stay empty.
	int at=jStr.indexOf("@");
	int slash=jStr.indexOf("/");
	int colon=jStr.indexOf("thin:")+5;
	if ((colon<slash)&&(slash<at)) {
		user=jStr.substring(colon,slash);
		pass=jStr.substring(slash+1,at);
	}
	return generateConnection(jStr,user,pass);
}

private Connection generateConnection(String jStr, String user, String pass) throws Exception {
	Connection conn=null;
	//mask the password before logging the connection string
	System.out.println("Using: "+jStr.replaceAll("/[^@/]*@", "/***@"));
	Properties props=generateProperties(user,pass);
	int retries=0;
	Exception ex=null;
	// The test retries++<=5 passes for counts 0 to 5, so at most six attempts are made, with no
	// pause between them; the last failure's exception is rethrown below.
	while ((conn==null || conn.isClosed())  && retries++<=5){
		try {
			conn=DriverManager.getConnection(jStr, props);
		    conn.setReadOnly(true);
		} catch(SQLException e) {
			System.out.println(e.getMessage() + " : " + e.getSQLState());
			ex=e;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			ex=e;
			conn=null;
		}
	}
	if (conn!=null && !conn.isClosed()) {
		return conn;
	}
	throw ex;
}

private Properties generateProperties(String user, String pass) {
	Properties props =new Properties();
	props.setProperty("user",user);
	props.setProperty("password",pass);
	props.setProperty("connectTimeout","7200");
	props.setProperty("autoReconnect","true");
	props.setProperty("maxReconnects","100");
	return props;
}


}
