/*
 * Runs the language server in process and talks to it as an editor would, with JSON-RPC messages
 * over two NIO pipes. One thread runs the server, and a daemon thread queues everything the server
 * writes. The client sends requests with rising numeric ids and picks replies and notifications
 * out of the queue by content. Messages it passes over are set aside, so later waits can still
 * find them. A class-wide setup fills table t in the container that the documents' connect lines
 * name. Each test opens documents, waits for diagnostics, checks lenses, completion, hover,
 * formatting or command output, then closes its documents and sends exit.
 */
package oracle.dbtools.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.Util;

class LanguageServerTest {
    static {
        // A static initializer runs when the class loads, before any connection, so the log file
        // this property names is written under target.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /**
     * The setup and the connect lines in the test documents share this URL, so they reach the same
     * container and table t.
     */
    static final String url = "jdbc:emulator:LSPTEST";

    /** The table the lenses query, in a container of the database stand-in. */
    @BeforeAll
    static void database() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "APP", "x"); Statement s = c.createStatement()) {
            s.executeUpdate("create table t (name varchar(10), n int)");
            // The embedded double quote and the null name let the CSV and JSON output checks see
            // quoting, escaping and null handling.
            s.executeUpdate("insert into t values ('a\"b', 1)");
            s.executeUpdate("insert into t values (null, 2)");
        }
    }

    /** An LSP host over pipes (channel pipes: any thread of the server may write); the messages it sends are queued. */
    static class Client {
        /**
         * This pipe carries client to server, and its sink is wrapped once for every send.
         */
        final Pipe in = Pipe.open();
        final OutputStream toServer = Channels.newOutputStream(in.sink());
        /**
         * Filled by the reader thread and drained by await, which blocks on it.
         */
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
        /**
         * Holds messages that await passed over; only the test thread touches this list.
         */
        final List<String> skipped = new ArrayList<String>();
        /**
         * Holds each opened document, so that exit can send didClose for all of them.
         */
        final List<String> opened = new ArrayList<String>();
        /**
         * Holds the last request id. request builds its match key from it, so requests must be
         * sent one at a time.
         */
        int id = 0;

        Client() throws IOException {
            Pipe out = Pipe.open();
            InputStream fromServer = Channels.newInputStream(out.source());
            // Runs the server on its own thread, reading the client pipe and writing the second
            // pipe.
            new Thread(() -> new LSP(Channels.newInputStream(in.source()), Channels.newOutputStream(out.sink())).run()).start();
            // Reads framed messages until LSP.read returns null. An IOException ends the loop
            // silently, and the daemon flag keeps the thread from holding the JVM open.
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
            // A request takes the next id, and a notification takes none. params goes in as raw
            // JSON, so callers must pass well-formed text.
            LSP.write(toServer, "{\"jsonrpc\":\"2.0\"," + (request ? "\"id\":" + ++id + "," : "") + "\"method\":\"" + method
                    + "\",\"params\":" + params + "}");
        }

        /** The first message not yet taken that passes the test. */
        String await(Predicate<String> p) throws InterruptedException {
            // Searched first, in arrival order; the match is removed so it is taken only once.
            for (String m : skipped)
                if (p.test(m)) {
                    skipped.remove(m);
                    return m;
                }
            // Each poll waits up to 60 seconds. A timeout returns null, which ends the loop and
            // leads to the AssertionError. Messages that fail the test are kept for later waits.
            for (String m = received.poll(60, TimeUnit.SECONDS); m != null; m = received.poll(60, TimeUnit.SECONDS))
                if (p.test(m))
                    return m;
                else
                    skipped.add(m);
            throw new AssertionError("no such message");
        }

        String request(String method, String params) throws Exception {
            send(method, params, true);
            // The trailing comma keeps id 1 from matching "id":10 or "id":11. It also means the
            // reply must write its id with no space and follow it with a comma.
            String key = "\"id\":" + id + ",";
            return await(m -> m.contains(key));
        }

        void open(String uri, String text) throws IOException {
            opened.add(uri);
            send("textDocument/didOpen", "{\"textDocument\":{\"uri\":\"" + uri + "\",\"text\":\"" + Util.sugarcoatText(text) + "\"}}", false);
        }

        /** The arguments of the document's lens whose command holds the text, as the client sends them back. */
        String lens(String uri, String text) throws Exception {
            // Returns the arguments array of the first lens whose first argument contains the
            // fragment. For example, "Query` `[7,17)" names a command and a half-open token range.
            String lenses = request("textDocument/codeLens", "{\"textDocument\":{\"uri\":\"" + uri + "\"}}");
            for (NamedValue lens : NamedValue.parse(lenses).child("\"result\"").composite) {
                NamedValue arguments = lens.child("\"command\"").child("\"arguments\"");
                if (arguments.firstChild().atomic.contains(text))
                    return arguments.toString();
            }
            throw new AssertionError(text + " not in " + lenses);
        }

        String execute(String arguments) throws Exception {
            // The lens arguments go back unchanged as the arguments of arbori.oneLinerCommand.
            return request("workspace/executeCommand", "{\"command\":\"arbori.oneLinerCommand\",\"arguments\":" + arguments + "}");
        }

        /** Closes the documents (their parser threads end) and the server. */
        void exit() throws IOException {
            // didClose goes out for every opened document before exit.
            for (String uri : opened)
                send("textDocument/didClose", "{\"textDocument\":{\"uri\":\"" + uri + "\"}}", false);
            send("exit", "null", false);
        }
    }

    /**
     * The closing brace is left off, so callers append either "}" or more fields such as position.
     */
    static final String doc = "{\"textDocument\":{\"uri\":\"file:///w/a.sql\"}";

    @Test
    void diagnosticsLensesCompletionAndOutline() throws Exception {
        Client c = new Client();
        // The initialize reply must advertise code lenses.
        assertTrue(c.request("initialize", "{\"rootUri\":null}").contains("\"codeLensProvider\""));
        c.open("file:///w/a.sql", "select * from emp;\n\nselect x frm dual;\nselect 1 from dual;\n"
                + "commit;\nrollback;\nselect 1 from dual fetch first 10 rows only;\n");
        String diagnostics = c.await(m -> m.contains("publishDiagnostics"));
        assertTrue(diagnostics.contains("\"uri\":\"file:///w/a.sql\""), diagnostics);
        assertTrue(diagnostics.contains("{\"start\":{\"line\":2,\"character\":13},\"end\":{\"line\":2,\"character\":16}}"), diagnostics);

        // the statements after the error still parse (Yelrae.duplexParse) and get their lenses
        String lenses = c.request("textDocument/codeLens", doc + "}");
        // Ranges count tokens from 0. "select * from emp;" is 5 tokens, [0,5). The faulty
        // statement takes [5,10), and "select 1 from dual;" is [10,15). commit; and rollback; are
        // 2 tokens each, and the fetch-first query is 10 tokens, [19,29).
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[0,5)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[10,15)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.ExecuteSql` `[15,17)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.ExecuteSql` `[17,19)`"), lenses);
        assertTrue(lenses.contains("`oracle.dbtools.lsp.commands.sql.Query` `[19,29)`"), lenses);
        assertTrue(lenses.contains("Run SQL Script"), lenses);

        String completion = c.request("textDocument/completion", doc + ",\"position\":{\"line\":3,\"character\":2}}");
        assertTrue(completion.contains("{\"label\":\"SELECT\",\"kind\":14}"), completion);

        String outline = c.request("textDocument/documentSymbol", doc + "}");
        // Kind 12 is the LSP function symbol kind.
        assertTrue(outline.contains("\"name\":\"select\",\"kind\":12"), outline);
        // These are the JSON-RPC codes: -32603 is an internal error, here for signatureHelp, and
        // -32601 is method not found.
        assertTrue(c.request("textDocument/signatureHelp", doc + "}").contains("\"error\":{\"code\":-32603"));
        assertTrue(c.request("no/such", "{}").contains("-32601"));
        c.exit();
    }

    @Test
    void stringIdsAreAnsweredAndTheServerGoesOn() throws Exception {
        Client c = new Client();
        // Written raw because send only makes numeric ids; the reply must echo "s1" as a string.
        LSP.write(c.toServer, "{\"jsonrpc\":\"2.0\",\"id\":\"s1\",\"method\":\"initialize\",\"params\":{\"rootUri\":null}}");
        assertTrue(c.await(m -> m.contains("\"id\":\"s1\"")).contains("\"codeLensProvider\""));
        // A cancel for an id never sent must not stop the server, which the answered request after
        // it shows.
        LSP.write(c.toServer, "{\"jsonrpc\":\"2.0\",\"method\":\"$/cancelRequest\",\"params\":{\"id\":\"s0\"}}");
        assertTrue(c.request("no/such", "{}").contains("-32601"));
        c.exit();
    }

    @Test
    void connectAndQueryLensesWriteTheOutputFile() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":\"file:///w\"}");
        // Token ranges follow this text. The connect line is 7 tokens, [0,7). Each select of t is
        // 10 tokens, [7,17) and [17,27), because the comment is not a token. The nosuch query is
        // [27,32).
        String text = "connect APP/x@\"" + url + "\";\nselect name, n from t order by n;\nselect /* json */ name, n from t order by n;\n"
                + "select * from nosuch;\nselect t.n from t;\n";
        c.open("file:///w/a.sql", text);
        c.await(m -> m.contains("publishDiagnostics"));
        String connect = c.lens("file:///w/a.sql", "CodeLens` `[0,7)");
        String csv = c.lens("file:///w/a.sql", "Query` `[7,17)");
        String json = c.lens("file:///w/a.sql", "Query` `[17,27)");
        String failing = c.lens("file:///w/a.sql", "Query` `[27,32)");
        // the lenses of a.sql run while another document is the last one touched
        c.open("file:///w/b.sql", "select 1 from dual;\n");
        // Waits for b.sql's own diagnostics, so it is the last document touched before the
        // commands run.
        c.await(m -> m.contains("publishDiagnostics") && m.contains("b.sql"));

        assertTrue(c.execute(connect).contains("\"result\":\"OK\""));
        // completion on the connected document offers the catalogue's table and, after "t.", its column
        String table = c.request("textDocument/completion", doc + ",\"position\":{\"line\":1,\"character\":20}}");
        assertTrue(table.contains("{\"label\":\"T\",\"kind\":6}"), table);
        String column = c.request("textDocument/completion", doc + ",\"position\":{\"line\":4,\"character\":10}}");
        assertTrue(column.contains("{\"label\":\"N\",\"kind\":5}") && column.contains("\"NAME\""), column);
        c.execute(csv);
        String output = c.await(m -> m.contains("a.sql.output.csv") && m.contains("newText"));
        // Shown JSON-escaped: a header line, then "a""b" with its inner quote doubled, then null
        // written as the word null.
        assertTrue(output.contains("NAME,N\\n\\\"a\\\"\\\"b\\\",1\\nnull,2\\n"), output);
        // a leading comment picks the JSON renderer: strings quoted and escaped, NULL as null
        c.execute(json);
        output = c.await(m -> m.contains("a.sql.output.json") && m.contains("newText"));
        // The edit's newText holds the file's contents; Util.cleanText is applied before Jackson
        // parses it.
        String newText = NamedValue.parse(output).child("\"params\"").child("\"edit\"").child("\"documentChanges\"").composite.get(1)
                .child("\"edits\"").firstChild().child("\"newText\"").atomic;
        JsonNode items = new ObjectMapper().readTree(Util.cleanText(newText)).get("results").get(0).get("items");
        assertEquals("[{\"NAME\":\"a\\\"b\",\"N\":1},{\"NAME\":null,\"N\":2}]", items.toString());

        // a failing query becomes a diagnostic at its statement
        c.execute(failing);
        // The didChange resends the same text, and the diagnostics that follow must name NOSUCH.
        Thread.sleep(1000);
        c.send("textDocument/didChange", doc + ",\"contentChanges\":[{\"text\":\"" + Util.sugarcoatText(text) + "\"}]}", false);
        String failed = c.await(m -> m.contains("publishDiagnostics") && m.contains("NOSUCH"));
        assertTrue(failed.contains("\"start\":{\"line\":3,\"character\":0}"), failed);
        c.exit();
    }

    @Test
    void completionAfterADivisionAndAQuotedSemicolon() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        // The '/' and the quoted ';' must not split the statement. The text is 29 characters long,
        // so position 29 is its end, after "where ".
        c.open("file:///w/a.sql", "select a/b, ';' from t where ");
        c.await(m -> m.contains("publishDiagnostics"));
        String completion = c.request("textDocument/completion", doc + ",\"position\":{\"line\":0,\"character\":29}}");
        assertTrue(completion.contains("{\"label\":\"CASE\",\"kind\":14}"), completion);
        c.exit();
    }

    @Test
    void scriptRunsItsStatementsInOrderAndLogsEachOutcome() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":\"file:///w\"}");
        // The failing insert does not stop the script; the statements after it still run.
        c.open("file:///w/s.sql", "connect APP/x@\"" + url + "\";\ncreate table s (n int);\ninsert into nosuch values (1);\n"
                + "insert into s values (1);\nselect n from s;\n");
        c.await(m -> m.contains("publishDiagnostics"));
        c.execute(c.lens("file:///w/s.sql", "RunScript"));
        String output = c.await(m -> m.contains("s.sql.output.csv") && m.contains("newText"));
        // Only the final query's rows reach the output file: header N, then 1.
        assertTrue(output.contains("\"newText\":\"N\\n1\\n\""), output);
        String log = c.await(m -> m.contains("s.sql.log") && m.contains("newText"));
        // Each statement is echoed with its outcome after two spaces, and a blank line separates
        // the entries.
        assertTrue(log.contains("create table s (n int);  OK\\n\\ninsert into nosuch values (1);  Table/View 'NOSUCH' does not exist."
                + "\\n\\ninsert into s values (1);  OK\\n\\nselect n from s;  OK"), log);
        c.exit();
    }

    @Test
    void arboriProgramTiedToASqlDocument(@TempDir Path dir) throws Exception {
        Path sql = Files.writeString(dir.resolve("a.sql"), "select a from t;\nselect b from u;\n");
        String uri = sql.toUri().toString();
        String program = uri.replace("a.sql", "p.arbori");
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        c.open(uri, Files.readString(sql));
        // The first line ties the program to the SQL file by its URI.
        c.open(program, "connect \"" + uri + "\";\nselects: [s) select_term;\n");
        c.await(m -> m.contains("publishDiagnostics") && m.contains("p.arbori"));

        assertTrue(c.execute(c.lens(program, "EstablishConnection")).contains("\"result\":\"OK\""));
        c.execute(c.lens(program, "arbori.Query"));
        String output = c.await(m -> m.contains("p.arbori.output.csv") && m.contains("newText"));
        // Each match shows its token range with a link into the SQL file's tree. [1,2) is a in
        // "select a from t;", and [6,7) is b, the second token of the next statement.
        assertTrue(output.contains("\"newText\":\"s\\n\\\"[1,2)  " + uri + ".tree#L"), output);
        assertTrue(output.contains("\\\"[6,7)  " + uri + ".tree#L"), output);
        assertTrue(c.execute(c.lens(program, "CloseConnection")).contains("\"result\":\"OK\""));
        // Once CloseConnection has run, RunScript reports that no SQL file is connected.
        assertTrue(c.execute(c.lens(program, "arbori.RunScript")).contains("Not connected to SQL file"));

        // a program that is one JavaScript block runs without a SQL document
        String js = uri.replace("a.sql", "j.arbori");
        // The block calls lsp.notifyClient itself, and the test waits for its message text.
        c.open(js, "{ lsp.notifyClient(outputStream, \"window/showMessage\", \"\\\"ran on its own\\\"\"); }");
        c.execute(c.lens(js, "RunDisconnected"));
        c.await(m -> m.contains("ran on its own"));
        c.exit();
    }

    @Test
    void javaScriptBlockAndInclude(@TempDir Path dir) throws Exception {
        // lib.js defines greeting. The Include lens runs before the block, so the block can read
        // it.
        Path lib = Files.writeString(dir.resolve("lib.js"), "var greeting = 'hello from the included file';");
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        c.open("file:///w/js.sql", "include \"" + lib + "\";\n"
                + "{ parser.getLanguageServer().getLSP().notifyClient(outputStream, 'window/showMessage', JSON.stringify(greeting)); }\n");
        c.await(m -> m.contains("publishDiagnostics"));
        assertTrue(c.execute(c.lens("file:///w/js.sql", "sql.Include")).contains("\"result\":\"OK\""));
        c.execute(c.lens("file:///w/js.sql", "sql.JSBlock"));
        c.await(m -> m.contains("hello from the included file"));
        c.exit();
    }

    @Test
    void localNamesHoverDefinitionAndRename() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        c.open("file:///w/a.sql", "declare\n  v varchar2(10) := 'a';\nbegin\n  v := v || 'b';\n  dbms_output.put_line(v);\nend;\n/\n"
                + "create procedure p(p_id in number) is\nbegin\n  dbms_output.put_line(p_id);\nend;\n/\n");
        c.await(m -> m.contains("publishDiagnostics"));
        String hover = c.request("textDocument/hover", doc + ",\"position\":{\"line\":4,\"character\":23}}");
        assertTrue(hover.contains("`v    VARCHAR2(10)`"), hover);
        String definition = c.request("textDocument/definition", doc + ",\"position\":{\"line\":3,\"character\":7}}");
        assertTrue(definition.contains("\"range\":{\"start\":{\"line\":1,\"character\":2},\"end\":{\"line\":1,\"character\":3}}"), definition);
        String rename = c.request("textDocument/rename", doc + ",\"position\":{\"line\":3,\"character\":2},\"newName\":\"w\"}");
        // Rename must touch all four places v appears: the declaration, the assignment target, its
        // read and the put_line argument.
        for (String at : new String[] { "\"line\":1,\"character\":2", "\"line\":3,\"character\":2", "\"line\":3,\"character\":7",
                "\"line\":4,\"character\":23" })
            assertTrue(rename.contains("{\"start\":{" + at + "}"), at + " " + rename);
        String parameter = c.request("textDocument/hover", doc + ",\"position\":{\"line\":9,\"character\":23}}");
        assertTrue(parameter.contains("`p_id    NUMBER`"), parameter);
        definition = c.request("textDocument/definition", doc + ",\"position\":{\"line\":9,\"character\":23}}");
        assertTrue(definition.contains("\"range\":{\"start\":{\"line\":7,\"character\":19},\"end\":{\"line\":7,\"character\":23}}"), definition);
        rename = c.request("textDocument/rename", doc + ",\"position\":{\"line\":9,\"character\":23},\"newName\":\"p_no\"}");
        assertTrue(rename.contains("{\"start\":{\"line\":7,\"character\":19}") && rename.contains("{\"start\":{\"line\":9,\"character\":23}"), rename);
        c.exit();
    }

    @Test
    void hoverJustAfterAQuotedNameIsValidJson() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        c.open("file:///w/a.sql", "declare\n  \"v\" varchar2(10) := 'a';\nbegin\n  dbms_output.put_line(\"v\");\nend;\n/\n");
        c.await(m -> m.contains("publishDiagnostics"));
        String hover = c.request("textDocument/hover", doc + ",\"position\":{\"line\":3,\"character\":26}}");
        assertEquals("`\"v\"    VARCHAR2(10)`\n\n", new ObjectMapper().readTree(hover).get("result").get("contents").get("value").asText());
        c.exit();
    }

    @Test
    void formattingKeepsOperatorsAndBlocks() throws Exception {
        Client c = new Client();
        c.request("initialize", "{\"rootUri\":null}");
        c.open("file:///w/a.sql", "select  a ,f( b )  from t where x>=1 and y<>2 or z=:b; select 2 from dual;"
                + "begin x:=x||'a'; y := a/b; end;\n/\n");
        c.await(m -> m.contains("publishDiagnostics"));
        String formatted = c.request("textDocument/formatting", doc + "}");
        // Keywords become upper case with one clause per line and spaces around operators, and a
        // blank line separates statements.
        assertTrue(formatted.contains("\"newText\":\"" + Util.sugarcoatText("SELECT a, f(b)\nFROM t\nWHERE x >= 1 AND y <> 2 OR z = :b;\n\n"
                + "SELECT 2\nFROM dual;\n\nBEGIN x := x || 'a';\ny := a / b;\nEND;\n/\n") + "\""), formatted);
        c.exit();
    }

    @Test
    void initScriptOfAFileWorkspace(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("menu"));
        // init.js switches keyword case to lower through the server object, which the formatting
        // result below shows.
        Files.writeString(dir.resolve("menu/init.js"), "server.getFormat().kwCase = Java.type('oracle.dbtools.app.Format$Case').lower;");
        Client c = new Client();
        // The trailing slash is removed before the URI is sent as rootUri.
        String root = dir.toUri().toString().replaceAll("/$", "");
        c.request("initialize", "{\"rootUri\":\"" + root + "\"}");
        c.send("initialized", "{}", false);
        c.await(m -> m.contains("menu/autotrace.sql")); // copied after init.js ran
        c.open("file:///w/a.sql", "SELECT a FROM t;");
        // Requested only after the wait above, so the lower-case setting is already in force.
        assertTrue(c.request("textDocument/formatting", doc + "}").contains("\"newText\":\"select a\\nfrom t;\\n\""));
        // the workspace's sample connection and its alias connect on a new container
        String sample = c.await(m -> m.contains("menu/connections.sql") && m.contains("newText"));
        String connections = root + "/menu/connections.sql";
        // The sample text is taken from the edit the server sent and opened as the connections
        // document.
        c.open(connections, Util.cleanText(NamedValue.parse(sample).child("\"params\"").child("\"edit\"")
                .child("\"documentChanges\"").composite.get(1).child("\"edits\"").firstChild().child("\"newText\"").atomic));
        assertTrue(c.execute(c.lens(connections, "CodeLens` `[0,7)")).contains("\"result\":\"OK\""));
        assertTrue(c.execute(c.lens(connections, "CodeLens` `[7,10)")).contains("\"result\":\"OK\""));
        c.exit();
    }
}
