/*
 * A code lens that runs the SQL statement under its parse node on the language server's last
 * connection. A GridRenderer turns the rows into text, which goes to an output document named
 * after the source. executeCommand either cancels a running query or starts one: a standalone run
 * moves to a new thread and retitles the lens to offer cancel, while the script modes run in the
 * caller's thread. The stmt field links the two paths: it is set while a query runs, so a second
 * click on the same lens cancels it, and query's finally block clears it. Render choices made by a
 * comment inside the query last for that query only, because query restores the renderer
 * afterwards.
 */
package oracle.dbtools.lsp.commands.sql;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.GridRenderer;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;

public class Query extends CodeLens {
    /**
     * The title while idle; cancelTitle replaces it while a standalone query runs.
     */
    static final String normalTitle = "Query:";
    static final String cancelTitle = "Cancel running query:";

    public Query(ParseNode node, BackgroundParser parser) {
        super(node, normalTitle, parser);
    }

    /**
     * A copy of the parser's tokens, so that node offsets map to text positions even if the parser
     * re-lexes meanwhile.
     */
    List<LexerToken> full;
    String sql;

    /**
     * Non-null while a statement is open; that is what makes the next executeCommand cancel
     * instead of run.
     */
    Statement stmt = null;

    /**
     * Standalone runs on a background thread, which calls query as Script0. Script0 creates or
     * overwrites the output document, and Script1 appends to it.
     */
    enum Mode {
        Standalone, Script0, Script1
    }

    @Override
    public Object executeCommand(OutputStream send) {
        return executeCommand(send, Mode.Standalone);
    }

    public Object executeCommand(final OutputStream send2, Mode mode) {
        // The lens was clicked while its query runs: the statement is cancelled, the title is
        // restored, and no new query starts.
        if (this.stmt != null) {
            try {
                this.stmt.cancel();
                this.command.title = normalTitle;
                this.parser.documentBump(send2);
                return "OK";
            } catch (SQLException e) {
                if (!(e instanceof SQLException) &&
                        !(e instanceof SQLSyntaxErrorException))
                    LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
                return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), stmt);
            } finally {
                // The statement is closed and cleared even when cancel failed, so the next click
                // starts a new query.
                if (this.stmt != null) {
                    try {
                        this.stmt.close();
                        this.stmt = null;
                    } catch (SQLException e) {
                    }
                }
            }
        }

        // Lexing must be finished before the token list is copied.
        this.parser.waitForLexingFinish();

        this.full = new ArrayList<>();
        this.full.addAll(this.parser.src);

        // Takes the text from the start of the node's first token to the end of its last token;
        // e.g. tokens spanning select * from t; yield that text.
        String s = this.parser.text.substring(this.full.get(this.node.from).begin, this.full.get(this.node.to - 1).end);
        s = s.trim();
        // One trailing semicolon is dropped, since the statement goes to JDBC without it.
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }

        // Text from -> onward is left out of the SQL; the javascript node after it is read
        // separately in query. A -> at position 0 is not cut.
        int jspos = s.indexOf("->");
        if (0 < jspos) {
            s = s.substring(0, jspos);
        }
        this.sql = s;

        final LanguageServer server = this.parser.languageServer;
        final Connection conn = (Connection) server.getLastConnection();
        // Without a connection no statement is created, and the error carries the last URL.
        if (conn == null) {
            return new ResponseError(-32099, "Not connected", server.getLastUrl());
        }

        try {
            this.stmt = conn.createStatement();

            // Standalone mode retitles the lens to offer cancel, refreshes the client and clears
            // diagnostics. It then runs the query on a new thread and answers OK at once; the
            // thread restores the title when done.
            if (mode == Mode.Standalone) {
                this.command.title = cancelTitle;
                this.parser.documentBump(send2);
                this.parser.resetDiagnostics();

                new Thread() {
                    public void run() {
                        Query.this.query(send2, Mode.Script0, Query.this.sql);
                        Query.this.command.title = normalTitle;
                        Query.this.parser.documentBump(send2);
                    }
                }.start();
            } else {
                // Script modes run synchronously and return query's result.
                return this.query(send2, mode, this.sql);
            }
            return "OK";
        } catch (Exception e) {
            if (!(e instanceof SQLException) &&
                    !(e instanceof SQLSyntaxErrorException))
                LSP.LOG.log(Level.SEVERE, e.getMessage(), e);
            return new ResponseError(-32603, Util.sugarcoatText(e.getMessage()), conn);
        }
    }

    /** Runs the query and writes its output; returns "OK", or the message of its failure. */
    private Object query(final OutputStream send2, Mode mode, String sql) {
        final LanguageServer server = this.parser.languageServer;
        final Connection conn = (Connection) server.getLastConnection();

        // The renderer and its silent flag are saved so that a mode chosen by a comment affects
        // this query only.
        boolean oldSilent = this.parser.getRenderer(send2).isSilent;
        GridRenderer oldRenderer = this.parser.getRenderer(send2);

        ResultSet rs = null;
        try {

            rs = this.stmt.executeQuery(sql);

            // Re-lexes the SQL to find a comment after the first token; e.g. select -- silent
            // mutes output, vocal unmutes it, and any other word goes to GridRenderer.factory.
            java.util.List<LexerToken> src = LexerToken.parse(sql, true);
            if (1 < src.size()) {
                int i = 1;
                // Starts at the second token and skips whitespace up to the first token that isn't
                // whitespace.
                LexerToken one = src.get(i++);
                while (one.type == Token.WS) one = src.get(i++);
                if (one.type == Token.COMMENT || one.type == Token.LINE_COMMENT) {
                    String renderMode = null;
                    try {
                        renderMode = one.content.substring(2).toLowerCase();
                        if (one.type == Token.COMMENT) {
                            renderMode = renderMode.substring(0, renderMode.length() - 2);
                        }
                        renderMode = renderMode.trim();
                        if ("silent".equalsIgnoreCase(renderMode)) {
                            this.parser.getRenderer(send2).isSilent = true;
                        } else if ("vocal".equalsIgnoreCase(renderMode)) {
                            this.parser.getRenderer(send2).isSilent = false;
                        } else {
                            this.parser.setRenderer(GridRenderer.factory(renderMode, this.parser, send2));
                        }
                    } catch (Throwable e) {
                    }
                }
                // The first javascript descendant of the lens node becomes the renderer's
                // callback; a doubled backslash before n is reduced to a single one.
                for (ParseNode desc : this.node.descendants()) {
                    if (desc.contains("javascript")) {
                        String jsCallback = this.parser.text.substring(this.full.get(desc.from).begin, this.full.get(desc.to - 1).end);
                        this.parser.getRenderer(send2).jsCallback = jsCallback.replace("\\\\n", "\\n");
                        this.parser.getRenderer(send2).jsNode = desc;
                        break;
                    }
                }
            }
            // The output extension comes from the renderer's class name: its first four letters,
            // cut to three when the fourth is R, with INSE turned into sql. E.g. a class named
            // CSVRenderer gives CSV, and then .output.csv.
            String fileExt = this.parser.getRenderer(send2).getClass().getSimpleName().substring(0, 4);
            if (fileExt.endsWith("R")) fileExt = fileExt.substring(0, 3);
            if (fileExt.equalsIgnoreCase("INSE")) fileExt = "sql";
            String content = this.parser.getRenderer(send2).render(rs, conn);
            fileExt = ".output." + fileExt.toLowerCase();

            String lastUrl = this.parser.docUrl;
            String uri = lastUrl.substring(1, lastUrl.length() - 1) + fileExt;
            String url = '"' + uri + '"';

            if (mode == Mode.Script0) {
                server.getLSP().createFile(send2, uri, content);
            } else {
                Position pos = new Position(999999, 0);
                server.getLSP().documentInsert(new Range(pos, pos), send2, uri, "\n" + content);
            }
            server.logStatement(sql, send2);
            // SQL output gets a parser of its own, unless one is already known under its url, and
            // that parser is tied to this document's connection.
            if (".output.sql".equals(fileExt)) {
                String connStr = this.parser.getAssociatedConnstr();

                BackgroundParser sqlParser = server.getParser(url);
                if (sqlParser == null) {
                    sqlParser = BackgroundParser.factory(content, url, server);
                    server.parsers.put(url, sqlParser);
                }
                // associate the generated document with this connection
                server.associateConnection(sqlParser, connStr);			
            }
            this.parser.languageServer.getLSP().notifyClient(send2, "window/showMessage", "\"Query finished\"");
        } catch (Exception e) {
            if (!(e instanceof SQLException) &&
                    !(e instanceof SQLSyntaxErrorException))
                LSP.LOG.log(Level.SEVERE, e.getMessage(), e);

            // Only SQL errors mark the lens node as failed; the message is returned either way.
            if (e instanceof SQLException) this.parser.failedCommand(this.node, e);
            return String.valueOf(e.getMessage());
        } finally {
            // Whatever happened, the silent flag is put back, the saved renderer is restored and
            // the callback is cleared.
            this.parser.getRenderer(send2).isSilent = oldSilent;
            this.parser.setRenderer(oldRenderer);
            this.parser.getRenderer(send2).jsCallback = null;

            if (mode == Mode.Standalone) server.documentsBump(send2);

            if (rs != null) try {
                rs.close();
            } catch (SQLException e) {
            }
            // Closing and clearing stmt ends the running state, so the next click runs the query
            // again instead of cancelling.
            if (this.stmt != null) try {
                this.stmt.close();
                this.stmt = null;
            } catch (SQLException e) {
            }
        }
        return "OK";
    }

}
