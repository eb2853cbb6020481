/*
 * Serializes any Source to the writer by an identity transform, declaring UTF-8 and indenting by
 * two spaces.
 */
package oracle.dbtools.common.xml;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link XMLSerializers} implementation: UTF-8, indented by two spaces.
 */
@Provides
@ApplicationScoped
public class XMLSerializersProvider implements XMLSerializers {
    @Override
    public void serialize(Source xml, Writer out) throws TransformerException {
        // A new Transformer is made on each call, so no transformer is shared between calls on
        // this application-scoped instance.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone leaves the width to the processor; this key in the Apache XSLT namespace
        // sets it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(xml, new StreamResult(out));
    }
}
