/*
 * Parses an XML resource once, when the object is built, into a map from each query element's id
 * to the trimmed text of its first sql element, and answers lookups from that map.
 */
package oracle.dbtools.raptor.query;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.MetaResource;

/**
 * The named queries of an XML resource: {@code <queries><query id="name"><sql>text</sql></query>…</queries>}.
 */
public class QueryXMLSupport {
    private final Map<String, Query> queries = new HashMap<>();

    private QueryXMLSupport(MetaResource resource) {
        try (InputStream in = resource.openStream()) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("query");
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                String sql = query.getElementsByTagName("sql").item(0).getTextContent().trim();
                // When an id repeats, the last query read is kept.
                queries.put(query.getAttribute("id"), new Query(sql));
            }
        } catch (IOException | RuntimeException | javax.xml.parsers.ParserConfigurationException
                | org.xml.sax.SAXException e) {
            // Any read or parse failure, including a query element with no sql child, surfaces as
            // one unchecked error naming the resource.
            throw new IllegalStateException("Cannot read the queries of " + resource, e);
        }
    }

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        // Nothing is cached: each call reads and parses the resource again.
        return new QueryXMLSupport(resource);
    }

    /**
     * @return the query of that name, or null; one text serves every connection.
     */
    public Query getQuery(String name, Connection conn) {
        return queries.get(name);
    }
}
