/*
 * Writes formatter options of several types (strings, an integer, a boolean, two enum constants,
 * and Windows and Unix style paths) to XML with Persist2XML, then expects reading them back to
 * give an equal map.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Persist2XMLTest {
    @Test
    void formatterOptionsReadBackEqual(@TempDir Path dir) throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("A", "a");
        options.put("B", 11);
        options.put("C", true);
        options.put("D", Format.Case.InitCap);
        options.put("E", Format.Breaks.After);
        options.put("F", "C:\\temp\\format.prg");
        options.put("G", "/temp/format.prg");
        URL file = dir.resolve("persist.xml").toUri().toURL();
        Persist2XML.write(file, options);
        assertEquals(options, Persist2XML.read(file));
        // A second round trip uses a folder name that contains a space.
        URL spaced = Files.createDirectory(dir.resolve("my options")).resolve("persist.xml").toUri().toURL();
        Persist2XML.write(spaced, options);
        assertEquals(options, Persist2XML.read(spaced));
    }
}
