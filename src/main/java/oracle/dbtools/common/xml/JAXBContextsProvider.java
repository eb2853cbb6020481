/*
 * Unmarshals and marshals JAXB objects, caching a JAXBContext per ordered list of bound classes in
 * a concurrent map. Both read and write get their context from context(). Writing goes through
 * XMLSerializers, so the text comes from transforming a JAXBSource rather than from a Marshaller.
 */
package oracle.dbtools.common.xml;

import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.TransformerException;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The {@link JAXBContexts} implementation. A context is made once per set of bound classes.
 */
@Provides
@ApplicationScoped
public class JAXBContextsProvider implements JAXBContexts {
    /**
     * Keyed by the list [type, extra...]; list equality follows order, so extras [A, B] and [B, A]
     * get separate contexts.
     */
    private final Map<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();
    private final Log log;
    private final XMLSerializers serializers;

    @Inject
    public JAXBContextsProvider(Log log, XMLSerializers serializers) {
        this.log = log;
        this.serializers = serializers;
    }

    @Override
    public <T> T read(Reader xml, Class<T> type, Class<?>[] extra) throws JAXBException {
        // type.cast throws ClassCastException when the document's root binds to another class.
        return type.cast(context(type, extra).createUnmarshaller().unmarshal(xml));
    }

    @Override
    public void write(Writer xml, Object value, Class<?> type, Class<?>[] extra) throws JAXBException {
        try {
            serializers.serialize(new JAXBSource(context(type, extra), value), xml);
        } catch (TransformerException e) {
            // Wraps transform failures so callers handle only JAXBException.
            throw new JAXBException(e.getMessage(), e);
        }
    }

    private JAXBContext context(Class<?> type, Class<?>[] extra) throws JAXBException {
        // A null extra and an empty one give the same key, e.g. [Foo] for type Foo.
        Class<?>[] classes = new Class<?>[extra == null ? 1 : extra.length + 1];
        classes[0] = type;
        if (extra != null) {
            System.arraycopy(extra, 0, classes, 1, extra.length);
        }
        List<Class<?>> key = Arrays.asList(classes);
        JAXBContext context = contexts.get(key);
        if (context == null) {
            log.fine("Creating JAXB context for " + key);
            context = JAXBContext.newInstance(classes);
            contexts.put(key, context);
        }
        return context;
    }
}
