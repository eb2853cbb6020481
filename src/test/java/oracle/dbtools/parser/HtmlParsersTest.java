/*
 * Parses the same HTML fragment with the recursive-descent HtmlParser and with the HtmlEarley
 * grammar, and checks the trees both build: an opening tag, inner nodes and a closing tag, with
 * attributes under equalities. The Earley grammar must also reject tags that are not balanced.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.html.HtmlEarley;
import oracle.dbtools.parser.html.HtmlParser;

class HtmlParsersTest {
    /**
     * The fragment covers a tag name with a hyphen, attributes with quoted values, a valueless
     * attribute (selected) and an empty br pair.
     */
    static final String HTML = "<div class=\"box\"><a-b href=\"x\" data-id=\"7\" selected></a-b><br></br></div>";

    @Test
    void recursiveDescentTree() {
        List<LexerToken> src = LexerToken.parse(HTML);
        HtmlParser parser = new HtmlParser();
        ParseNode root = parser.parse(src);
        assertNotNull(root);
        // to equal to the token count means the parser consumed the whole input.
        assertEquals(src.size(), root.to);
        assertTrue(root.contains("node") && root.contains("nodes"));
        // Children of a node are openTag, nodes and closeTag; inside openTag, child 1 is the tag
        // name and child 2 the attribute list.
        ParseNode open = root.children().get(0);
        assertTrue(open.contains("openTag"));
        assertTrue(open.children().get(2).contains("equalities"));
        ParseNode inner = root.children().get(1);
        assertTrue(inner.contains("nodes"));
        ParseNode aB = inner.children().get(0);
        // Reaches the a-b node's openTag and reads its tag name, to check that the hyphen stays
        // inside one name.
        assertEquals("a-b", aB.children().get(0).children().get(1).content(src));
        assertTrue(aB.children().get(1).contains("closeTag"));
        assertTrue(root.children().get(2).contains("closeTag"));
    }

    @Test
    void earleyTree() throws Exception {
        List<LexerToken> src = LexerToken.parse(HTML);
        Earley earley = HtmlEarley.getInstance();
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        ParseNode root = earley.forest(src, matrix);
        assertTrue(root.contains("nodes") && root.contains("node"));
        List<ParseNode> c = root.children();
        assertTrue(c.get(0).contains("openTag") && c.get(1).contains("nodes") && c.get(2).contains("closeTag"));
        ParseNode equalities = c.get(0).children().get(2);
        assertTrue(equalities.contains("equalities") && equalities.contains("equality"));
        // content yields the tokens without spaces, "class="box"", so inserting spaces around "="
        // gives "class = "box"".
        assertEquals("class = \"box\"", equalities.content(src).replace("=", " = "));
        ParseNode aB = c.get(1).children().get(0);
        // href is an equality, and data-id nests as a further equalities, so the attribute list
        // builds up recursively.
        List<ParseNode> attributes = aB.children().get(0).children().get(2).children(); // href=.. data-id=..
        assertTrue(attributes.get(0).contains("equality") && attributes.get(1).contains("equalities"));
        assertTrue(aB.children().get(0).children().get(3).contains("identifier")); // selected
        assertEquals("a-b", aB.children().get(0).children().get(1).content(src));
    }

    @Test
    void earleyRejectsUnbalanced() throws Exception {
        Parsed parsed = new Parsed("<a><b></a>", HtmlEarley.getInstance(), "nodes");
        // A first content entry of -1 marks a failed parse: </a> closes while <b> is still open.
        assertEquals(-1, parsed.getRoot().content()[0]);
    }
}
