/*
 * Extracts the rule strings of the @Reduction annotations from the injection analysis sources and
 * checks that each one exists in the SqlEarley grammar. A string "head: rhs" must match a grammar
 * rule's printed form, and a bare head must be a known symbol. The source directory is resolved
 * from the working directory, so the test must run from the project root.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.Parser;

class SqlGrammarTest {

    /** The rule strings of the @Reduction annotations of the injection analysis. */
    static List<String> reductionRules() throws Exception {
        List<String> ret = new ArrayList<String>();
        // DOTALL lets an annotation span lines; the lazy group ends at the first ")" followed by a
        // line that starts with "@", so each match runs up to the next annotation.
        Pattern annotation = Pattern.compile("@Reduction\\s*\\((.*?)\\)\\s*\\n\\s*@", Pattern.DOTALL);
        // Captures the body of a string literal, escaped characters included.
        Pattern string = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
        try (Stream<Path> files = Files.list(Paths.get("src/main/java/oracle/dbtools/app/injection"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith("SqlInjectionGraph"))::iterator) {
                Matcher m = annotation.matcher(Files.readString(f));
                while (m.find()) {
                    String body = m.group(1);
                    // Drops the text before "rules" and all line comments, so strings in comments
                    // are not counted; an annotation without "rules" makes substring throw, since
                    // indexOf returns -1.
                    body = body.substring(body.indexOf("rules")).replaceAll("//[^\\n]*", "");
                    Matcher s = string.matcher(body);
                    while (s.find())
                        ret.add(s.group(1));
                }
            }
        }
        return ret;
    }

    @Test
    void everyReductionRuleIsAGrammarRule() throws Exception {
        SqlEarley earley = SqlEarley.getInstance();
        Set<String> rules = new HashSet<String>();
        Set<Integer> heads = new HashSet<Integer>();
        for (Parser.Tuple t : earley.rules) {
            // Rules are stored in their printed form, for example "expr: a b;", which is what the
            // normalized strings below must match.
            rules.add(t.toString());
            heads.add(t.head);
        }
        List<String> strings = reductionRules();
        // Pins the number of strings found, so this count must change whenever a reduction rule is
        // added or removed.
        assertEquals(438, strings.size());
        List<String> missing = new ArrayList<String>();
        for (String rule : strings) {
            // Splits at the first colon only; the right side is matched after collapsing runs of
            // spaces, so "expr:  a  b" is looked up as "expr: a b;".
            String[] split = rule.split(":", 2);
            Integer head = earley.symbolIndexes.get(split[0]);
            // a bare head names all rules of a non-terminal, or a terminal such as identifier
            if (split.length == 1 ? head == null
                    : !rules.contains(split[0] + ":" + split[1].replaceAll(" +", " ") + ";"))
                missing.add(rule);
        }
        assertEquals(List.of(), missing);
        // These symbols must exist under these exact names.
        for (String nonterminal : new String[] { "function", "identifier", "expr" })
            assertTrue(earley.symbolIndexes.containsKey(nonterminal));
    }
}
