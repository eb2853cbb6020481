/*
 * Streams a Clob's characters through the Reader interface and ties the Clob's lifetime to the
 * reader.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads the text of a {@link Clob}; closing it frees the Clob.
 */
public class ClobReader extends Reader {
    private final Clob clob;
    private final Reader text;

    public ClobReader(Clob clob) throws SQLException {
        this.clob = clob;
        this.text = clob.getCharacterStream();
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return text.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // The stream is closed first, and free still runs when that throws; a failure in free
        // comes back as an IOException, the only checked exception close may throw.
        try {
            text.close();
        } finally {
            try {
                clob.free();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }
}
