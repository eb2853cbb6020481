package oracle.dbtools.raptor.utils;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * Display strings for the values that JDBC returns.
 */
public class DataTypesUtil {

    /**
     * The value as text: null as "null", dates and timestamps in ISO order, character LOBs read
     * out, binary LOBs and byte arrays in hex; a value that can't be read gives its error message.
     */
    public static String stringValueChecked(Object o, Connection conn) {
        try {
            if (o == null)
                return "null";
            if (o instanceof java.sql.Timestamp)
                return o.toString();
            if (o instanceof java.util.Date)
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) o);
            if (o instanceof Clob) {
                StringBuilder b = new StringBuilder();
                try (Reader r = ((Clob) o).getCharacterStream()) {
                    char[] buf = new char[4096];
                    for (int n = r.read(buf); 0 <= n; n = r.read(buf))
                        b.append(buf, 0, n);
                }
                return b.toString();
            }
            if (o instanceof Blob)
                o = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
            if (o instanceof byte[]) {
                StringBuilder b = new StringBuilder();
                for (byte x : (byte[]) o)
                    b.append(String.format("%02X", x));
                return b.toString();
            }
            return o.toString();
        } catch (SQLException | java.io.IOException e) {
            return e.getMessage();
        }
    }
}
