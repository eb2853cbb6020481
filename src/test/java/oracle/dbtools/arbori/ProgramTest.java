/*
 * Compiles Arbori rule programs and runs them over a fixed SQL query with the SQL Earley parser.
 * The tests check the callbacks each tuple triggers, the predicates the run materializes, and
 * where compile and run errors report their positions. The test instance is passed to the program
 * as the callback target. The assertions on seen expect the rule named tables to reach the method
 * of the same name once per tuple.
 */
package oracle.dbtools.arbori;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

class ProgramTest {
    /**
     * Collects one string per callback in call order; the first test compares the whole list, so
     * both order and count matter.
     */
    final List<String> seen = new ArrayList<String>();

    /**
     * The tuple is keyed by the attribute names bound in the rule text, so t and q here must match
     * the names used in the rule.
     */
    void tables(Parsed target, Map<String, ParseNode> tuple) {
        seen.add(tuple.get("t").content(target.getSrc()) + " in " + tuple.get("q").interval());
    }

    /**
     * Every interval the tests expect comes from this query's token layout: it has 18 tokens, the
     * outer block covers tokens 0 to 17 and the inner "select c from t2" covers tokens 8 to 11.
     */
    static final String sql = "select a from t1 where b in (select c from t2) and :x = d";

    @Test
    void callbackPerTuple() throws Exception {
        // Pairs each table expression t with the query block q that contains it, and the negated
        // clause drops any pair with another block i between them, so only the nearest enclosing
        // block is kept.
        SqlProgram program = new SqlProgram("tables: [t) query_table_expression & [q) query_block & t < q & !([i) query_block & t < i & i < q) -> ;", this);
        Map<String, MaterializedPredicate> out = program.run(sql, this);
        // t2 lies inside both blocks but appears only once, with [8,12), because the inner block
        // sits between it and the outer block.
        assertEquals(List.of("t1 in [0,18)", "t2 in [8,12)"), seen);
        assertEquals(2, out.get("tables").getTuples().size());
        assertEquals("t", out.get("tables").getAttribute(0));
    }

    @Test
    void ruleOperators() throws Exception {
        // The rules exercise a reference to another rule, negation, an equality alternative, a
        // disjunction and a colon-prefixed condition.
        SqlProgram program = new SqlProgram(
                "blocks: [q) query_block;\n"
                + "outer: blocks & !([o) query_block & q < o);\n"
                + "names: [n) identifier & outer & n < q & ([n = [q | n) = q));\n"
                + "ids: [i) column | [i) bind_var;\n"
                + "flag: :on & [q) query_block;");
        Map<String, MaterializedPredicate> out = program.run(sql);
        MaterializedPredicate outer = out.get("outer");
        // Only the block with no query block above it survives outer, which is the whole
        // statement, tokens 0 to 17.
        assertEquals(1, outer.getTuples().size());
        assertEquals("[0,18)", outer.getAttribute(outer.getTuples().get(0), "q").interval());
        // names binds both n and q, so its tuples have two attributes.
        assertEquals(2, out.get("names").arity());
        assertEquals(5, out.get("ids").getTuples().size());
        // This run passes no callback object, and the :on condition leaves flag empty even though
        // query blocks exist.
        assertEquals(0, out.get("flag").getTuples().size());
        assertNotNull(out.get("ids").getAttribute("i"));
    }

    @Test
    void compileErrorsWithTheirOffset() {
        Program program = new Program(SqlEarley.getInstance(), null);
        javax.script.ScriptException syntax = assertThrows(javax.script.ScriptException.class,
                () -> program.compile("a: [x) column;\nb: [y) column & ;", null));
        // Lines count from 1 and columns from 0: in "b: [y) column & ;" position 16 is the
        // semicolon that follows the dangling &.
        assertEquals(2, syntax.getLineNumber());
        assertEquals(16, syntax.getColumnNumber());
        javax.script.ScriptException symbol = assertThrows(javax.script.ScriptException.class,
                () -> program.compile("a: [x) no_such_symbol;", null));
        // Column 7 is where the unknown symbol name starts in "a: [x) no_such_symbol;".
        assertEquals(7, symbol.getColumnNumber());
        // The two-argument compile rejects a JavaScript block, while the next test passes true to
        // accept one.
        assertThrows(javax.script.ScriptException.class, () -> program.compile("{ print(1) }", null));
    }

    @Test
    void javaScriptBlocks() throws Exception {
        Program program = new Program(SqlEarley.getInstance(), null);
        // The rule's block appends each column's text to a global list, and the trailing block is
        // malformed so that eval fails after the rule has run.
        String text = "cols: [c) column -> { names.add(c.content(target.getSrc())) };\n{ if (x) }";
        program.compile(text, null, true);
        List<String> names = new ArrayList<String>();
        // The global must be in place after compile and before eval, because the block looks names
        // up when it runs.
        program.getGlobals().put("names", names);
        ScriptException e = assertThrows(ScriptException.class,
                () -> program.eval(new Parsed("select a, b from t", SqlEarley.getInstance(), "sql_statement"), null));
        // names is filled for both columns even though eval throws, so the rule block runs before
        // the malformed block fails.
        assertEquals(List.of("a", "b"), names);
        // The offset points one character past the opening brace of the malformed block.
        assertEquals(text.indexOf("{ if") + 1, e.offset);
    }
}
