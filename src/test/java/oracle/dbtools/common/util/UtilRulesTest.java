package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.errors.SQLExceptions;

class UtilRulesTest {
    @Test
    void textRules() {
        assertArrayEquals(new String[] { "a", "b c" }, Text.commaDelimited(" a,, b c ,"));
        assertArrayEquals(new String[0], Text.commaDelimited(null));
        assertEquals("&lt;b&gt; &amp; &quot;q&quot;", Text.escapeHtml("<b> & \"q\""));
        assertEquals("&lt;i> quote \"x\"", Text.escapeHtmlKeepMarkdown("<i> quote \"x\""));
        assertEquals("****", Text.mask("abcd"));
        // a redirect keeps its query's delimiters and escapes only what a URL cannot hold
        assertEquals("a=1&b=x%20y%C3%A9", URLEncoding.encode("a=1&b=x yé"));
        assertEquals("a=1&b=x+y%26", Forms.encode(List.of(Pair.pair("a", "1"), Pair.pair("b", "x y&")).iterator()));
        // CommandLineInterface compares the parsed flag by identity
        assertSame(Boolean.TRUE, PrimitiveTypes.valueOf("TRUE", Boolean.class));
        assertEquals(1_600_000_000_123L, Timestamps.valueOf(Timestamps.toString(1_600_000_000_123L)));
    }

    @Test
    void streamsFilesAndClosing(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a/b/c.txt");
        try (OutputStream out = Files.outputStream(file)) {
            StreamCopy.drain(StreamCopy.toInputStream("héllo"), out);
        }
        assertEquals("héllo", StreamCopy.string(Files.reader(file)));

        boolean[] closed = new boolean[2];
        InputStream in = new ByteArrayInputStream(new byte[1]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Closeables.ignoreClose(in).close();
        AutoCloseable failing = () -> {
            throw new IOException("ignored");
        };
        Closeables.close(in, null, failing, (AutoCloseable) () -> closed[1] = true);
        assertTrue(closed[0] && closed[1]);

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        IOStreamsProvider.getInstance().copy(new ByteArrayInputStream("xy".getBytes()), copy);
        assertEquals("xy", IOStreamsProvider.getInstance().asString(new ByteArrayInputStream(copy.toByteArray())));
        StringBuilder text = new StringBuilder("0");
        StreamCopy.drain(new StringReader("12"), text);
        assertEquals("012", text.toString());
    }

    @Test
    void iteratorsLoadersAndErrorCodes() {
        List<String> out = new ArrayList<>();
        Iterators.select(Iterators.transform(Iterators.iterator(new String[] { "a", "bb", "ccc" }), String::length),
                n -> n != 2).forEachRemaining(n -> out.add("" + n));
        assertEquals(Arrays.asList("1", "3"), out);

        AtomicInteger calls = new AtomicInteger();
        AtomicLoader<String> loader = new AtomicLoader<>(() -> {
            calls.incrementAndGet();
            return null;
        });
        loader.get();
        loader.get();
        assertEquals(1, calls.get());

        SQLException wrapped = new SQLException("outer", new SQLException("inner", "42000", 942));
        assertEquals(942, SQLExceptions.getErrorCode(wrapped));
    }
}
