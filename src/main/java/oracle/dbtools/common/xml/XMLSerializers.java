/*
 * Declares the one step that turns an XML source into text on a writer.
 */
package oracle.dbtools.common.xml;

import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Serializes XML as indented text.
 */
public interface XMLSerializers {
    void serialize(Source xml, Writer out) throws TransformerException;
}
