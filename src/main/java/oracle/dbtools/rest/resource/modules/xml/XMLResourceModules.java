/*
 * Converts between module documents and the module, template, handler and parameter values, and
 * hands out their builders. read parses the input with DOCTYPE declarations refused and checks the
 * root tag. It then walks the template, handler, source and parameter children in document order
 * and turns their attributes into builder calls. write builds a DOM the same way in reverse and
 * serialises it indented. Bad input surfaces as BadRequestException, and writing failures as
 * IOException.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter.Kind;
import oracle.dbtools.rest.resource.modules.ResourceParameter.TypeSystem;

/**
 * Reads and writes resource module documents. A module is a <code>resource-module</code> element of
 * <code>resource-template</code>s, each of <code>resource-handler</code>s holding a <code>source</code> and
 * <code>parameter</code>s; attributes carry the names the metadata schema gives the values.
 */
@Provides
public class XMLResourceModules {
    private static final String MODULE = "resource-module";
    private static final String TEMPLATE = "resource-template";
    private static final String HANDLER = "resource-handler";
    private static final String SOURCE = "source";
    private static final String PARAMETER = "parameter";

    public ContentTypes contentType() {
        return ContentTypes.APEX_XML;
    }

    public <T extends XMLResourceModule> XMLResourceModule.Builder moduleBuilder() {
        return new XMLResourceModule.Builder();
    }

    public <T extends XMLResourceTemplate> XMLResourceTemplate.Builder templateBuilder() {
        return new XMLResourceTemplate.Builder();
    }

    public <T extends XMLResourceHandler> XMLResourceHandler.Builder handlerBuilder() {
        return new XMLResourceHandler.Builder();
    }

    public <T extends XMLResourceParameter> XMLResourceParameter.Builder parameterBuilder() {
        return new XMLResourceParameter.Builder();
    }

    /**
     * Reads a module document.
     *
     * @throws BadRequestException when it is not a well formed module document
     */
    public XMLResourceModule read(final InputStream in) throws IOException {
        final Element root;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded, and the next feature makes any DOCTYPE fail the
            // parse. If the parser does not know that feature, setFeature throws
            // ParserConfigurationException, which becomes a BadRequestException below.
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // An IOException from the stream is not caught here; it reaches the caller as is.
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (final SAXException | ParserConfigurationException e) {
            throw new BadRequestException(e);
        }
        // The tag name is compared exactly, and the factory is not namespace-aware, so a prefixed
        // root such as x:resource-module is rejected.
        if (!MODULE.equals(root.getTagName())) {
            throw new BadRequestException(new SAXException(root.getTagName()));
        }
        // name and uri-prefix use getAttribute, which gives "" when the attribute is missing,
        // while pre-hook goes through attribute() and stays null. Any status other than
        // NOT_PUBLISHED, including none, counts as published.
        final XMLResourceModule.Builder module = moduleBuilder().name(root.getAttribute("name"))
            .uriPrefix(root.getAttribute("uri-prefix")).published(!"NOT_PUBLISHED".equals(root.getAttribute("status")))
            .pageSize(number(root, "items-per-page", 0)).originsAllowed(Text.commaDelimited(root.getAttribute("origins-allowed")))
            .preHook(attribute(root, "pre-hook"));
        for (final Element t : children(root, TEMPLATE)) {
            // etag-type HASH becomes an empty etag and QUERY becomes the etag-query text. Anything
            // else, including NONE or a missing attribute, gives null, and write maps these three
            // cases back.
            final String etagType = t.getAttribute("etag-type");
            final XMLResourceTemplate.Builder template = templateBuilder().pattern(t.getAttribute("uri-template"))
                .priority(number(t, "priority", 0))
                .etag("HASH".equals(etagType) ? "" : "QUERY".equals(etagType) ? t.getAttribute("etag-query") : null);
            for (final Element h : children(t, HANDLER)) {
                final XMLResourceHandler.Builder handler = handlerBuilder().method(attribute(h, "method"))
                    .type(attribute(h, "source-type")).pageSize(number(h, "items-per-page", -1))
                    .acceptable(Text.commaDelimited(attribute(h, "mimes-allowed")));
                // Each source element replaces the previous one, so with several only the last
                // counts. With none, the content stays null and later becomes empty text.
                for (final Element s : children(h, SOURCE)) {
                    handler.content(s.getTextContent());
                }
                for (final Element p : children(h, PARAMETER)) {
                    // bind-variable-name becomes the parameter's name and the name attribute its
                    // aliasing; write swaps them back the same way.
                    handler.add(List.of(parameterBuilder().name(p.getAttribute("bind-variable-name")).aliasing(p.getAttribute("name"))
                        .kind(Kind.value(p.getAttribute("source-type"))).access(ParameterAccess.value(p.getAttribute("access-method")))
                        .type(Kind.databaseTypeName(attribute(p, "param-type"), TypeSystem.DATABASE)).typeSystem(TypeSystem.DATABASE)
                        .build()));
                }
                // Handlers and templates are wrapped in one-element lists because the builders'
                // add takes an Iterable.
                template.add(List.of(handler.build()));
            }
            module.add(List.of(template.build()));
        }
        return module.build();
    }

    /**
     * Writes a module document.
     */
    public void write(final XMLResourceModule module, final OutputStream out) throws IOException {
        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // items-per-page is always written, even when it is 0. The origins are joined with
            // commas and left out when the list is empty.
            final Element root = element(doc, MODULE, "name", module.name(), "uri-prefix", module.uriPrefix(),
                "status", module.published() ? "PUBLISHED" : "NOT_PUBLISHED", "items-per-page", String.valueOf(module.pageSize()),
                "origins-allowed", module.originsAllowed().isEmpty() ? null : String.join(",", module.originsAllowed()),
                "pre-hook", module.preHook());
            doc.appendChild(root);
            for (final XMLResourceTemplate template : module.templates()) {
                final String etag = template.etag();
                // A null etag writes NONE and an empty one writes HASH. Any other text writes
                // QUERY plus an etag-query attribute, which is the reverse of read.
                final Element t = element(doc, TEMPLATE, "uri-template", template.pattern(), "priority",
                    String.valueOf(template.priority()), "etag-type", etag == null ? "NONE" : etag.isEmpty() ? "HASH" : "QUERY",
                    "etag-query", etag == null || etag.isEmpty() ? null : etag);
                root.appendChild(t);
                for (final XMLResourceHandler handler : template.handlers()) {
                    // A negative page size, such as the -1 default, leaves items-per-page out, so
                    // reading the document back gives -1 again.
                    final Element h = element(doc, HANDLER, "method", handler.method(), "source-type", handler.type(),
                        "items-per-page", handler.pageSize() < 0 ? null : String.valueOf(handler.pageSize()),
                        "mimes-allowed", handler.acceptable() == null ? null : String.join(",", handler.acceptable()));
                    t.appendChild(h);
                    // The source is written as a CDATA section; Content guarantees the text is not
                    // null.
                    h.appendChild(doc.createElement(SOURCE)).appendChild(doc.createCDATASection(handler.content().text()));
                    for (final XMLResourceParameter p : handler.parameters()) {
                        h.appendChild(element(doc, PARAMETER, "name", p.aliasing(), "bind-variable-name", p.name(),
                            "source-type", String.valueOf(p.kind()), "access-method", String.valueOf(p.access()),
                            "param-type", p.type()));
                    }
                }
            }
            // Uses the default identity transformer. INDENT only asks for indentation; the amount
            // is left to the implementation.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (final ParserConfigurationException | TransformerException e) {
            // Parser configuration and transform failures both reach the caller as IOException.
            throw new IOException(e);
        }
    }

    private static Element element(final Document doc, final String name, final String... attributes) {
        final Element element = doc.createElement(name);
        // The attributes come as alternating name and value, so the array length must be even. A
        // null value skips its pair: for example, ("a","1","b",null) sets only a="1".
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                element.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        return element;
    }

    private static String attribute(final Element element, final String name) {
        // getAttribute gives "" for a missing attribute, so this returns null instead, which keeps
        // a missing attribute apart from an empty one.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static int number(final Element element, final String name, final int none) {
        try {
            // Surrounding spaces are trimmed, so " 25 " reads as 25. An attribute that is present
            // but empty or not a number throws BadRequestException rather than falling back to the
            // default.
            return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : none;
        } catch (final NumberFormatException e) {
            throw new BadRequestException(e);
        }
    }

    private static Iterable<Element> children(final Element parent, final String name) {
        final List<Element> children = new ArrayList<>();
        // Keeps only direct children with exactly this tag, in document order. Text nodes and
        // deeper descendants are skipped, which getElementsByTagName would not do.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
