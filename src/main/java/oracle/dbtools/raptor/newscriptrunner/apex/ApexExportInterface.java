/*
 * Declares an APEX exporter that is set up with a connection, output stream, command-style
 * arguments and working directory, then runs doCapture; captured content is exposed as an ordered
 * name-to-CLOB map.
 */
package oracle.dbtools.raptor.newscriptrunner.apex;

import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.util.LinkedHashMap;

import oracle.dbtools.raptor.newscriptrunner.parameterparser.InvalidParameterException;

public interface ApexExportInterface {
	void processArgs(String[] args) throws InvalidParameterException ;

	void setConnection(Connection connection);
	void setOutStream(OutputStream outStream);

	void setCWD(String currentPath);

	void doCapture() throws Exception;

	public LinkedHashMap<String, Clob> getClobData();
}
