package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.app.Format;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.parser.json.Util;

class LanguageServerTest {
    static {
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    static OracleEmulator driver;
    static String url;

    @BeforeAll
    static void database() throws Exception {
        driver = new OracleEmulator();
        driver.createContainer("LSPTEST");
        url = OracleEmulator.url("LSPTEST");
        DriverManager.registerDriver(driver);
        try (Connection c = DriverManager.getConnection(url, "APP", "x"); Statement s = c.createStatement()) {
            s.executeUpdate("create table t (name varchar(10), n int)");
            s.executeUpdate("insert into t values ('a\"b', 1)");
            s.executeUpdate("insert into t values (null, 2)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        DriverManager.deregisterDriver(driver);
        driver.close();
    }

    /** An LSP host over pipes (channel pipes: any thread of the server may write); the messages it sends are queued. */
    static class Client {
        final Pipe in = Pipe.open();
        final OutputStream toServer = Channels.newOutputStream(in.sink());
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        int id = 0;

        Client() throws IOException {
            Pipe out = Pipe.open();
            InputStream fromServer = Channels.newInputStream(out.source());
            new Thread(() -> new LSP(Channels.newInputStream(in.source()), Channels.newOutputStream(out.sink())).run()).start();
            Thread reader = new Thread(() -> {
                try {
                    for (String m = LSP.read(fromServer); m != null; m = LSP.read(fromServer))
                        received.add(m);
                } catch (IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(String method, String params, boolean request) throws IOException {
            LSP.write(toServer, "{\"jsonrpc\":\"2.0\"," + (request ? "\"id\":" + ++id + "," : "") + "\"method\":\"" + method
                    + "\",\"params\":" + params + "}");
        }

        String await(Predicate<String> p) throws InterruptedException {
            for (String m = received.poll(60, TimeUnit.SECONDS); m != null; m = received.poll(60, TimeUnit.SECONDS))
                if (p.test(m))
                    return m;
            throw new AssertionError("no such message");
        }

        String request(String method, String params) throws Exception {
            send(method, params, true);
            String key = "\"id\":" + id + ",";
            return await(m -> m.contains(key));
        }

        void open(String uri, String text) throws IOException {
            send("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"text\":\"" + Util.sugarcoatText(text) + "\"}}", false);
        }

        /** Closes the document (its parser thread ends) and the server. */
        void exit() throws IOException {
            send("textDocument/didClose", doc + "}", false);
            send("exit", "null", false);
        }
    }

    static final String doc = "{\"textDocument\":{\"uri\":\"file:///w/a.sql\"}";

    @Test
    void diagnosticsLensesCompletionAndOutline() throws Exception {
        Client c = new Client();
        assertTrue(c.request("initialize", "{\"rootUri\":null}").contains("\"codeLensProvider\""));
        c.open("file:///w/a.sql", "select * from emp;\n\nselect x frm dual;\nselect 1 from dual;\n"
                + "commit;\nrollback;\nselect 1 from dual fetch first 10 rows only;\n");
        String diagnostics = c.await(m -> m.contains("publishDiagnostics"));
        assertTrue(diagnostics.contains("\"uri\":\"file:///w/a.sql\""), diagnostics);
        assertTrue(diagnostics.contains("{\"start\":{\"line\":2,\"character\":13},\"end\":{\"line\":2,\"character\":16}}"), diagnostics);

        // the statements after the error still parse (Yelrae.duplexParse) and get their lenses
        String lenses = c.request("textDocument/codeLens", doc + "}");
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[0,5)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[10,15)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.ExecuteSql` `[15,17)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.ExecuteSql` `[17,19)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[19,29)`"), lenses);
        assertTrue(lenses.contains("Run SQL Script"), lenses);

        String completion = c.request("textDocument/completion", doc + ",\"position\":{\"line\":3,\"character\":2}}");
        assertTrue(completion.contains("{\"label\":\"SELECT\",\"kind\":14}"), completion);

        String outline = c.request("textDocument/documentSymbol", doc + "}");
        assertTrue(outline.contains("\"name\":\"select\",\"kind\":12"), outline);
        assertTrue(c.request("textDocument/signatureHelp", doc + "}").contains("\"error\":{\"code\":-32603"));
        assertTrue(c.request("no/such", "{}").contains("-32601"));
        c.exit();
    }

    @Test
    void connectAndQueryLensesWriteTheOutputFile() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":\"file:///w\"}");
        String text = "connect APP/x@\"" + url + "\";\nselect name, n from t order by n;\nselect * from nosuch;\n";
        c.open("file:///w/a.sql", text);
        c.await(m -> m.contains("publishDiagnostics"));
        String lenses = c.request("textDocument/codeLens", doc + "}");
        assertTrue(lenses.contains("\"title\":\"Connect\""), lenses);

        String connect = c.request("workspace/executeCommand",
                "{\"command\":\"arbori.oneLinerCommand\",\"arguments\":[\"`org.openjdk.nashorn.javaadapters.oracle.dbtools.lsp.commands.CodeLens` `[0,7)`\"]}");
        assertTrue(connect.contains("\"result\":\"OK\""), connect);

        c.send("workspace/executeCommand", "{\"arguments\":[\"`oracle.dbtools.lsp.commands.sql.Query` `[7,17)`\"]}", true);
        String output = c.await(m -> m.contains("a.sql.output.csv") && m.contains("newText"));
        assertTrue(output.contains("NAME,N\\na\\\"b,1\\nnull,2\\n"), output);

        // a failing query becomes a diagnostic at its statement
        c.send("workspace/executeCommand", "{\"arguments\":[\"`oracle.dbtools.lsp.commands.sql.Query` `[17,22)`\"]}", true);
        c.await(m -> m.contains("id\":" + c.id + ","));
        Thread.sleep(1000);
        c.send("textDocument/didChange", doc + ",\"contentChanges\":[{\"text\":\"" + Util.sugarcoatText(text) + "\"}]}", false);
        String failed = c.await(m -> m.contains("publishDiagnostics") && m.contains("NOSUCH"));
        assertTrue(failed.contains("\"start\":{\"line\":2,\"character\":0}"), failed);
        c.exit();
    }

    @Test
    void renderers() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "APP", "x")) {
            assertEquals("NAME,N\na\"b,1\nnull,2\n", render(new CsvRenderer(null, null), c));
            assertEquals("Insert into QUERY_OUTPUT (NAME,N) values ('a\"b','1');\nInsert into QUERY_OUTPUT (NAME,N) values ('null','2');\n",
                    render(new InsertRenderer(null, null), c));
            String json = render(new JsonRenderer(null, null), c);
            assertTrue(json.startsWith("{\"results\":[{\"columns\":[{\"NAME\":\"VARCHAR\",\"N\":\"INTEGER\"}],\"items\":"), json);
            assertTrue(json.contains("{\"NAME\": a\"b ,\"N\": 1 }\n,{\"NAME\": null ,\"N\": 2 }"), json);
            String html = render(new HtmlRenderer(null, null), c);
            assertTrue(html.contains("<th>NAME</th>") && html.contains("<td>a&quot;b</td><td>1</td>"), html);

            CsvRenderer silent = new CsvRenderer(null, null);
            silent.isSilent = true;
            assertEquals("NAME,N\n... (silent mode)\n", render(silent, c));
        }
        assertTrue(GridRenderer.factory("xml", null, null) instanceof HtmlRenderer);
        assertThrows(AssertionError.class, () -> GridRenderer.factory("pdf", null, null));
    }

    private static String render(GridRenderer r, Connection c) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select name, n from t order by n")) {
            return r.render(rs, c);
        }
    }

    @Test
    void framingAndResults() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LSP.write(out, "{\"a\":\"\u00e9\"}");
        String framed = out.toString(StandardCharsets.UTF_8);
        assertTrue(framed.startsWith("Content-Length: 10\r\n\r\n"), framed);
        String twoHeaders = "Content-Type: application/vscode-jsonrpc; charset=utf-8\r\n" + framed + framed;
        ByteArrayInputStream in = new ByteArrayInputStream(twoHeaders.getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":\"\u00e9\"}", LSP.read(in));
        assertEquals("{\"a\":\"\u00e9\"}", LSP.read(in));
        assertEquals(null, LSP.read(in));

        assertEquals("\"OK\"", LSP.json("OK"));
        assertEquals("{\"x\":1}", LSP.json("{\"x\":1}"));
        assertEquals("null", LSP.json(null));
        assertEquals("[{\"label\":\"(+)\"}]", LSP.json(new oracle.dbtools.lsp.features.ColorPresentation[] {
                new oracle.dbtools.lsp.features.ColorPresentation("(+)") }));
        assertEquals("a\"b\\\n\u00e9", Util.cleanText('"' + Util.sugarcoatText("a\"b\\\n") + "\\u00e9\""));
    }

    @Test
    void formatting() {
        assertEquals("SELECT a, f(b)\nFROM t\nWHERE x = 1;\n\nSELECT 2\nFROM dual;\n",
                new Format().format("select  a ,f( b )  from t where x=1; select 2 from dual;"));
    }
}
