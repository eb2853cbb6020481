package oracle.dbtools.lsp.dictionary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import oracle.dbtools.lsp.BackgroundParser;

/**
 * The registry of a SQL document: its JDBC connection, opened by a "connect user/pwd@url" command
 * (or shared with another document through "connect alias"), resolves the names that the document
 * does not declare.
 */
public class Dictionary extends Registry {
    /** The name of the workspace folder that holds the objects' DDL files. */
    public static String dictFolder = "dictionary";

    private String connString;
    private Object connection;

    public Dictionary(BackgroundParser parser) {
        super(parser);
    }

    /** The name under which the documents share the connection of user at conn. */
    public static String connAlias(String conn, String user, String pwd) {
        return user + "@" + unquote(conn);
    }

    private static String unquote(String s) {
        s = s.trim();
        return 1 < s.length() && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"' ? s.substring(1, s.length() - 1) : s;
    }

    /** The types of the dictionary's objects. */
    public static Set<String> allDatatypes() {
        Set<String> ret = new LinkedHashSet<String>(Item.firstClass);
        ret.addAll(Arrays.asList("MATERIALIZED VIEW", "DATABASE LINK", "DIRECTORY", "JAVA SOURCE", "LIBRARY",
                "QUEUE", "JOB", "CLUSTER", "CONTEXT"));
        return ret;
    }

    /** Opens the connection at the JDBC URL conn (or a plain name, as the thin driver takes it), or shares an open one. */
    public void connect(String user, String pwd, String conn) throws SQLException {
        String alias = connAlias(conn, user, pwd);
        Object open = parser.getLanguageServer().getConnection(alias);
        if (open instanceof Connection && ((Connection) open).isValid(1)) {
            setConnection(alias, open);
            return;
        }
        String url = unquote(conn);
        if (!url.startsWith("jdbc:"))
            url = "jdbc:oracle:thin:@" + url;
        setConnection(alias, DriverManager.getConnection(url, unquote(user), unquote(pwd)));
    }

    @Override
    public String getConnString() {
        return connString;
    }

    @Override
    public Object getConnection() {
        return connection;
    }

    @Override
    public void setConnection(String connString, Object connection) {
        this.connString = connString;
        this.connection = connection;
    }

    @Override
    public void copyConnection(Registry resource) {
        setConnection(resource.getConnString(), resource.getConnection());
    }

    @Override
    public void dissociateConnection() {
        setConnection(null, null);
    }

    @Override
    public void closeConnection() {
        if (connection instanceof Connection) try {
            ((Connection) connection).close();
        } catch (SQLException e) {
        }
        dissociateConnection();
    }

    @Override
    public boolean isEqual(String connectionName, String aString) {
        return unquote(connectionName).equalsIgnoreCase(unquote(aString));
    }

    /** The objects that the query lists in its columns owner, object_name and object_type. */
    public LinkedList<Item> query(String sql, String... params) throws SQLException {
        LinkedList<Item> ret = new LinkedList<Item>();
        if (!(connection instanceof Connection))
            return ret;
        try (PreparedStatement stmt = ((Connection) connection).prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                stmt.setString(i + 1, params[i]);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next())
                    ret.add(new Item(rs.getString("object_name"), rs.getString("object_type"), rs.getString("owner")));
            }
        }
        return ret;
    }

    @Override
    public Item getObject(SymbolContext symbol) throws SQLException {
        String name = oracle.dbtools.util.Service.handleMixedCase(symbol.name);
        String owner = symbol.owner == null ? getSchema() : oracle.dbtools.util.Service.handleMixedCase(symbol.owner);
        for (Item item : query("select owner, object_name, object_type from all_objects where object_name = ? and owner = ?",
                name, owner))
            for (String type : symbol.types)
                if (type.equalsIgnoreCase(item.type))
                    return item;
        return null;
    }

    /** The DDL of the object. */
    public String queryObjectDefinition(Item object) throws SQLException {
        try (PreparedStatement stmt = ((Connection) connection).prepareStatement("select DBMS_METADATA.GET_DDL(?,?,?) FROM dual\n")) {
            stmt.setString(1, object.type.replace(' ', '_'));
            stmt.setString(2, object.name);
            stmt.setString(3, object.owner);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    /** The connection's folder under the dictionary folder. */
    public String dirName() {
        return connString.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The argument of a connect command that names the open connection. */
    public String dirName2conn(String connString) {
        return '"' + unquote(connString) + '"';
    }

    public String getSchema() throws SQLException {
        return ((Connection) connection).getMetaData().getUserName();
    }
}
