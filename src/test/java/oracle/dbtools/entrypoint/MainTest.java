package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class MainTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final SystemState system = new SystemState(Collections.emptyList(), new ByteArrayInputStream(new byte[0]),
            new PrintStream(out, true), FileSystems.getDefault());

    @Test
    void printsHelpOrRejectsAnUnknownCommand() {
        assertEquals(0, new Main(system, Main.stderr()).run(Arrays.asList("--help")));
        assertTrue(out.toString().contains("--config"), out::toString);
        out.reset();
        assertEquals(1, new Main(system, Main.stderr()).run(Arrays.asList("--config", "x", "nosuchcommand")));
        assertTrue(out.toString().contains("[OPTIONS]"), out::toString);
    }
}
