package oracle.dbtools.common.xml;

import java.io.Reader;
import java.io.Writer;

import javax.xml.bind.JAXBException;

/**
 * Reads and writes JAXB-bound objects as XML.
 */
public interface JAXBContexts {
    /** Reads a {@code type} from {@code xml}; {@code extra} names further classes the document may hold. */
    <T> T read(Reader xml, Class<T> type, Class<?>[] extra) throws JAXBException;

    /** Writes {@code value}, bound as {@code type} (with {@code extra} classes), to {@code xml}. */
    void write(Writer xml, Object value, Class<?> type, Class<?>[] extra) throws JAXBException;
}
