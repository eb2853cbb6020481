/*
 * Builds the JSON of a client command, with the title and command name as strings and the
 * arguments as an array of strings.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.parser.json.Util;

/** A command that the client shows (title) and sends back with its arguments. */
public class Command implements Jsonable {
    public String title;
    public String command;
    final String[] args;

    public Command(String title, String command, String... args) {
        this.title = title;
        this.command = command;
        this.args = args;
    }

    public String toJson() {
        // Each argument goes through Util.sugarcoatText and is quoted, and the arguments are
        // joined by commas; with no arguments the array is [].
        return "{\"title\":\"" + Util.sugarcoatText(title) + "\",\"command\":\"" + Util.sugarcoatText(command)
                + "\",\"arguments\":[" + java.util.Arrays.stream(args).map(a -> '"' + Util.sugarcoatText(a) + '"').collect(java.util.stream.Collectors.joining(",")) + "]}";
    }
}
