/*
 * Runs ToSub on tosub statements with no connection. A CHAR or VARCHAR2 bind is copied into the
 * substitution map under the upper-cased name, with its base type and no output. Other bind types,
 * unknown binds and forms without a colon bind print only the TOSUB help.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import oracle.dbtools.raptor.newscriptrunner.Commands;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;

class ToSubTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ScriptRunnerContext ctx = new ScriptRunnerContext(out);

    private void run(String sql) {
        new ToSub().handleEvent(null, ctx, Commands.of(sql, StmtSubType.G_S_TOSUB));
    }

    @Test
    void copiesACharBindIntoASubstitutionVariable() {
        ctx.getVarMap().put("B1", new Bind("B1", "VARCHAR2(20)", "hello"));
        // A CHAR bind with a null value becomes an empty substitution string, as the BLANK
        // assertion shows.
        ctx.getVarMap().put("EMPTY", new Bind("EMPTY", "CHAR", null));
        run("tosub greeting=:b1");
        run("TOSUB blank=:empty");
        assertEquals("hello", ctx.getMap().get("GREETING"));
        assertEquals("", ctx.getMap().get("BLANK"));
        // The length in VARCHAR2(20) is dropped from the recorded type.
        assertEquals("VARCHAR2", ctx.getSubVarTypeMap().get("GREETING"));
        assertEquals("", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void showsTheHelpForOtherBindsOrForms() {
        ctx.getVarMap().put("N", new Bind("N", "NUMBER", "1"));
        for (String sql : new String[] {"tosub n=:n", "tosub x=:missing", "tosub x=y"}) {
            out.reset();
            run(sql);
            assertEquals(CommandsHelp.getString("TOSUB"), out.toString(StandardCharsets.UTF_8));
        }
        // The NUMBER bind is refused before anything is stored.
        assertNull(ctx.getMap().get("N"));
    }
}
