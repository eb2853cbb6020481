/*
 * Tests CoreParameterParser.loadParams, which splits a line into the base command, the known
 * command words and -options. It checks each option value with the validator named for it in
 * options and stores the result in the context under the base name. load(...) clears those stored
 * parameters through resetParams after parsing, so each call starts from nothing.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

class CoreParameterParserTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext(out);
    private final ArrayList<String> commands = new ArrayList<>(List.of("export", "help"));
    private final HashMap<String, String> options = new HashMap<>();

    CoreParameterParserTest() {
        // The values are simple validator class names; a name that resolves to no validator is
        // reported as "Validator not found" for its option.
        options.put("debug", "BooleanFlagValidator");
        options.put("count", "IntegerValidator");
        options.put("name", "StringValidator");
        options.put("tables", "StringListValidator");
    }

    private HashMap<String, String> load(String line) throws InvalidParameterException {
        CoreParameterParser.loadParams("dp", line, ctx, commands, options);
        return ctx.resetParams("dp");
    }

    @Test
    void parsesCommandsAndValidatedOptions() throws InvalidParameterException {
        // Single quotes keep 'a b' as one value, and escaped double quotes inside a double-quoted
        // value survive, giving t1 "t2".
        CoreParameterParser.loadParams("dp", "dp export help -count 3 -name 'a b' -tables \"t1 \\\"t2\\\"\" -debug", ctx, commands, options);
        assertTrue(ctx.getBoolParam("dp", "debug"));
        assertTrue(ctx.getBoolParam("dp", "help"));
        assertFalse(ctx.getBoolParam("dp", "verbose"));
        String printed = out.toString(StandardCharsets.UTF_8);
        // The parser echoes each parsed pair on its own line; the two command words are joined by
        // a comma, and a flag such as -debug has no value and prints null.
        for (String pair : new String[] {"baseCommand=dp", "command=export,help", "count=3", "name=a b", "tables=t1 \"t2\"", "debug=null"}) {
            assertTrue(printed.contains(pair + "\n"), printed);
        }
    }

    @Test
    void refusesUnknownWordsAndBadValues() {
        assertEquals("Unknown command: import\n",
            assertThrows(InvalidParameterException.class, () -> load("dp import")).getMessage());
        assertEquals("Unknown option: verbose\n",
            assertThrows(InvalidParameterException.class, () -> load("dp -verbose")).getMessage());
        assertEquals("Option count does not take the value many\n",
            assertThrows(InvalidParameterException.class, () -> load("dp -count many")).getMessage());
        // An option that needs a value but ends the line is refused too.
        assertThrows(InvalidParameterException.class, () -> load("dp -name"));
        options.put("mode", "NoSuchValidator");
        assertEquals("Validator not found mode\n", assertThrows(InvalidParameterException.class, () -> load("dp -mode x")).getMessage());
    }
}
