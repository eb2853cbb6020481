/*
 * Checks that the backward lexer NekotRexel yields the same tokens as Lexer on the test.sql
 * resource, both with the boolean flag and without it. It also checks that a national literal
 * n'...' is kept as one token.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.util.Service;

class LexerAndGrammarTest {

    @Test
    void backwardLexerAgreesWithLexer() throws Exception {
        String sql = Service.readFile(Earley.class, "test.sql");
        List<LexerToken> backward = NekotRexel.parse(sql, true);
        assertTrue(LexerRegressionTest.match(backward, Lexer.parse(sql, true)));
        assertTrue(LexerRegressionTest.match(NekotRexel.parse(sql), Lexer.parse(sql)));
    }

    @Test
    void nationalLiteralKeepsItsPrefix() {
        LexerToken literal = Lexer.parse("select n'abc' from dual").get(1);
        assertEquals("n'abc'", literal.content);
        // begin is a character offset: "select " is 7 characters long, so the literal starts at 7.
        assertEquals(7, literal.begin);
    }
}
