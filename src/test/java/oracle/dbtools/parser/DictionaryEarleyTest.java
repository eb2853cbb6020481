/*
 * Parses a text listing of dictionary categories with the DictionaryEarley grammar and checks that
 * the category nodes cover exactly one line each, in order.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.dictionary.DictionaryEarley;

class DictionaryEarleyTest {

    @Test
    void listingByCategory() throws Exception {
        // MATERIALIZED VIEWS has no names after it yet still forms its own category; OTHER appears
        // both as a category word and as a name in the last line.
        String listing = "TABLES EMPLOYEES JOBS\nMATERIALIZED VIEWS\nVIEWS EMP_V\nOTHER USERS OE OTHER\n";
        List<LexerToken> src = LexerToken.parse(listing);
        Earley earley = DictionaryEarley.getInstance();
        Matrix matrix = new Matrix(earley);
        earley.parse(src, matrix);
        ParseNode root = earley.forest(src, matrix, true);
        // A root holding dictionary means the whole listing was recognized as one dictionary.
        assertTrue(root.contains("dictionary"));
        List<String> categories = new ArrayList<String>();
        for (ParseNode n : root.descendants())
            if (n.contains("category"))
                categories.add(n.content(src));
        assertEquals(List.of("TABLES EMPLOYEES JOBS", "MATERIALIZED VIEWS", "VIEWS EMP_V", "OTHER USERS OE OTHER"), categories);
    }
}
