/*
 * Parses SQL and PL/SQL with the SqlEarley grammar and checks the symbols in the trees it builds.
 * statement parses one text from the sql_statement start symbol and fails unless the root holds
 * it; has searches all descendants for a symbol. The tests cover queries, DML, DDL and a
 * procedure, a script of several statements, a partial recognizer for one select term, error
 * positions and suggestions from SyntaxError, and the -1 root that a failed parse gives.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

class SqlEarleyTest {

    static ParseNode statement(String sql) {
        // The text is lexed by Lexer.parse before it is handed to Parsed.
        ParseNode root = new Parsed(sql, Lexer.parse(sql), SqlEarley.getInstance(), new String[] { "sql_statement" }).getRoot();
        assertTrue(root.contains("sql_statement"), sql);
        return root;
    }

    static boolean has(ParseNode root, String symbol) {
        // Matches at any depth, so a clause is found whatever nesting the grammar gives it.
        return root.descendants().stream().anyMatch(n -> n.contains(symbol));
    }

    @Test
    void statementsOfEachKind() {
        // The doubled quote in 'O''Brien%' and the line comment ended by the newline must be lexed
        // as one literal and one comment, or the clauses after them would not parse.
        ParseNode query = statement("with d as (select * from dept) select d.dname name, count(*) from d join emp e on e.deptno = d.deptno "
                + "where e.sal > 10 and e.ename like 'O''Brien%' -- a quote inside the string\n group by d.dname order by 1 desc;");
        // The root's first child holding select shows that the whole statement, WITH clause
        // included, parses as a query.
        assertTrue(query.children().get(0).contains("select"));
        for (String clause : new String[] { "with_clause", "select_term", "as_alias", "column", "table_reference", "where_clause",
                "group_by_clause", "order_by_clause", "aggregate_function" })
            assertTrue(has(query, clause), clause);
        assertTrue(has(statement("insert into emp (id, name) values (1, 'x')"), "insert"));
        assertTrue(has(statement("update emp e set e.sal = e.sal * 1.1 where id = :id"), "update"));
        assertTrue(has(statement("delete from emp where id = 3 returning id into :x;"), "returning_clause_opt"));
        assertTrue(has(statement("merge into t using s on (t.id = s.id) when matched then update set t.v = s.v;"), "merge"));
        ParseNode create = statement("create table hr.emp (id number(10) primary key, name varchar2(30) not null);");
        assertTrue(has(create, "ddl_stmt") && has(create, "object_type") && has(create, "object_name") && has(create, "type"));
        assertTrue(has(statement("create user scott identified by tiger;"), "pwd"));
        // The procedure ends with a slash line after end p;, as in a script, and covers
        // declarations, if, execute immediate with into and using, a numeric for loop, return and
        // an exception handler.
        ParseNode root = statement("create or replace procedure p(a in varchar2, b out number) is\n"
                + "  v varchar2(100) := 'x';\n"
                + "begin\n"
                + "  if a is not null then\n"
                + "    execute immediate 'select count(*) from ' || a into b using v;\n"
                + "  end if;\n"
                + "  for i in 1..10 loop v := substr(v, 1, i); end loop;\n"
                + "  return;\n"
                + "exception when others then raise;\n"
                + "end p;\n/");
        for (String symbol : new String[] { "subprg_body", "prm_spec", "basic_d", "if_stmt", "exec_immediate_statement",
                "using_clause_opt", "loop_stmt", "assignment_stmt", "function_call", "return_stmt", "raise_stmt" })
            assertTrue(has(root, symbol), symbol);
        assertTrue(has(statement("create package pk as procedure q(x number); end pk;"), "pkg_spec"));
        assertTrue(has(statement("begin null; end;"), "block_stmt"));
    }

    @Test
    void scriptOfStatements() {
        // A script of four statements separated by newlines and a lone slash; the client command
        // connect has no semicolon.
        String script = "select 1 from dual;\nupdate t set x = 2;\nbegin p(1); end;\n/\nconnect scott/tiger@db\n";
        ParseNode root = SqlEarley.partialRecognizer().parse(LexerToken.parse(script));
        assertTrue(root.contains("sql_statements"));
        // Four sql_statement nodes are counted across the script.
        assertEquals(4, root.descendants().stream().filter(n -> n.contains("sql_statement")).count());
        assertTrue(has(root, "CONNECT"));
    }

    @Test
    void selectTermRecognizer() {
        String term = "e.sal * 12 as annual";
        List<LexerToken> src = Lexer.parse(term);
        // The partial recognizer starts from select_term alone, so a fragment that is not a full
        // statement can be parsed.
        ParseNode root = SqlEarley.newPartialRecognizer(new String[] { "select_term" }).parse(src);
        assertTrue(root.contains("select_term"));
        assertTrue(root.children().get(1).contains("as_alias"));
        // to is exclusive, so to - 1 is the alias's last token: annual.
        assertEquals("annual", src.get(root.children().get(1).to - 1).content);
    }

    @Test
    void syntaxErrorAtFailingToken() {
        String text = "select a\n  from t\n where a = = 1";
        List<LexerToken> src = LexerToken.parse(text);
        SqlEarley earley = SqlEarley.getInstance();
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        SyntaxError error = SyntaxError.checkSyntax(text, new String[] { "sql_statements" }, src, earley, matrix);
        assertNotNull(error);
        assertEquals(2, error.line);
        assertEquals(11, error.offset);
        // code is the whole line holding the error, leading space included.
        assertEquals(" where a = = 1", error.code);
        // After "a =" the grammar expects an operand, so identifier is among the suggestions.
        assertTrue(error.getSuggestions().contains("identifier"));

        String good = "select a from t where a = 1";
        src = LexerToken.parse(good);
        // The same earley and matrix objects parse the second text, which is valid.
        earley.parse(src, matrix);
        // checkSyntax returns null when the text parses.
        assertNull(SyntaxError.checkSyntax(good, new String[] { "sql_statements" }, src, earley, matrix));
    }

    @Test
    void parseWithErrorsRoot() {
        String bad = "begin x := ; end;";
        // Under the "parse with errors" start symbol, a failed parse gives a root whose first
        // content entry is -1, and a valid block gives a root holding block_stmt.
        ParseNode root = new Parsed(bad, Lexer.parse(bad), SqlEarley.getInstance(), new String[] { "parse with errors" }).getRoot();
        assertEquals(List.of(-1), List.of(root.content()[0]));
        String good = "begin x := 1; end;";
        root = new Parsed(good, Lexer.parse(good), SqlEarley.getInstance(), new String[] { "parse with errors" }).getRoot();
        assertTrue(root.contains("block_stmt"));
    }
}
