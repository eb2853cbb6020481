/*
 * Registry backed by a BackgroundParser: it holds that parser as its connection, reports the
 * parser's docUrl as the connection string, and on close or dissociation drops the reference and
 * clears symbols through cleanSymbols.
 */
package oracle.dbtools.lsp.dictionary;

import oracle.dbtools.lsp.BackgroundParser;

public class Catalog extends Registry {
    
    private BackgroundParser connection;
    
    public Catalog( BackgroundParser conn ) {
        super(conn);
    }

    @Override
    public void setConnection(String url, Object conn) {
        // The url argument is ignored; conn must be a BackgroundParser or the cast fails.
        connection = (BackgroundParser)conn;
    }

    @Override
    public Object getConnection() {
        return connection;
    }

    @Override
    public void closeConnection() {
        dissociateConnection();
    }

    @Override
    public void dissociateConnection() {
        connection = null;
        cleanSymbols();
    }

    @Override
    public String getConnString() {
        if (connection == null) {
            return null;
        } else {
            return connection.docUrl;
        }
    }

    @Override
    public void copyConnection(Registry resource) {
        connection = (BackgroundParser)resource.getConnection();
    }

    @Override
    public boolean isEqual(String connectionName, String aString) {
        // Only connectionName has its backslashes turned into slashes, so "C:\a\b" matches
        // "C:/a/b" but "C:/a/b" does not match "C:\a\b".
        return connectionName.replace("\\", "/").equals(aString) || connectionName.replace("\\", "/").equals(aString);
    }

}
