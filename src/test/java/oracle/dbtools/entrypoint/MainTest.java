package oracle.dbtools.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandMessages;
import oracle.dbtools.common.di.ProvidedTypes;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

class MainTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final SystemState system = new SystemState(Collections.emptyList(), new ByteArrayInputStream(new byte[0]),
            new PrintStream(out, true), FileSystems.getDefault());

    @Provides
    @Command(name = "test-echo", description = @TranslatableText(type = CommandMessages.class, id = "OPTIONS"))
    static class Echo implements CommandProvider {
        private final SystemState system;
        private final ConfigurationContext conf;

        @Inject
        Echo(SystemState system, ConfigurationContext conf) {
            this.system = system;
            this.conf = conf;
        }

        @Override
        public int execute(Iterable<String> args) {
            system.console().print(conf.folder().getFileName() + " " + args);
            return 3;
        }
    }

    @Test
    void findsAndRunsACommandProvider(@TempDir Path config) {
        Main main = new Main(system, Main.stderr()).providers(ProvidedTypes.scan(getClass().getClassLoader()));
        assertEquals(3, main.run(Arrays.asList("--config", config.toString(), "test-echo", "a", "b")));
        assertEquals(config.getFileName() + " [a, b]", out.toString());
    }
}
