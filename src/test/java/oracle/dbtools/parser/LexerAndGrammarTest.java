package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
    void literalsCommentsAndNumbers() {
        List<LexerToken> src = Lexer.parse("x:='it''s'--c\n+1e10+10K /* b */", true);
        StringBuilder b = new StringBuilder();
        for (LexerToken t : src)
            b.append(t.content).append('|').append(t.type).append(' ');
        assertEquals("x|IDENTIFIER :|OPERATION =|OPERATION 'it''s'|QUOTED_STRING --c|LINE_COMMENT \n|WS +|OPERATION "
                + "1|DIGITS e|IDENTIFIER 10|DIGITS +|OPERATION 10|DIGITS K|DIGITS  |WS /* b */|COMMENT ", b.toString());
        assertEquals(List.of(20, 23), List.of(src.get(11).begin, src.get(12).end));
    }

    @Test
    void grammarWithGroupsAndOptionalParts() {
        String text = "stmt: 'GO' ('LEFT' | 'RIGHT') [steps] ;\nsteps: digits | ;";
        List<LexerToken> src = LexerToken.parse(text, true);
        Set<RuleTuple> rules = new TreeSet<RuleTuple>();
        Grammar.grammar(Grammar.parseGrammarFile(src, text), src, rules);
        RuleTransforms.eliminateEmptyProductions(rules);
        assertEquals("[steps: digits;, stmt: 'GO' stmt[5,12);, stmt: 'GO' stmt[5,12) steps;, "
                + "stmt[5,12): 'LEFT';, stmt[5,12): 'RIGHT';]", rules.toString());
        Earley earley = new Earley(rules);
        ParseNode root = new Parsed("go right 3", earley, "stmt").getRoot();
        assertTrue(root.contains("stmt"));
        assertTrue(root.children().get(1).contains("stmt[5,12)") && root.children().get(2).contains("digits"));
    }
}
