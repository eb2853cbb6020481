package oracle.dbtools.url.mapping.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.plugin.api.logging.Log;

class PoolMappingXmlTest {
    private static final Log QUIET = new Log() {
        @Override
        public boolean isLoggable(Level level) {
            return false;
        }

        @Override
        public void log(Level level, Object message, Throwable thrown) {
        }
    };

    @Test
    void legacyMappingSurvivesWriteAndReadWithItsTimestamp() throws Exception {
        JAXBContexts xml = new JAXBContextsProvider(QUIET, new XMLSerializersProvider());
        PoolMapping mapping = new PoolMapping(PoolMapping.MappingType.BASE_PATH, "/hr", "apex",
                PoolMapping.SchemaType.SCHEMA, "HR", null, 1_600_000_000_123L);
        StringWriter out = new StringWriter();
        xml.write(out, mapping, PoolMapping.class, new Class[0]);
        assertTrue(out.toString().contains("base-path=\"/hr\""), out::toString);

        PoolMapping read = xml.read(new StringReader(out.toString()), PoolMapping.class, new Class[0]);
        assertEquals(mapping, read);
        assertEquals(1_600_000_000_123L, read.updated());
        assertEquals(PoolMapping.MappingType.BASE_PATH, read.type());
    }
}
