package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import oracle.dbtools.jdbc.pools.JDBCPoolFilter;

/**
 * The resource modules a local pool is limited to: the names listed one per line in the pool
 * folder's {@code modules} file. A pool without that file serves every module.
 */
public class LocalResourceModules {
    private static final String MODULES_FILE = "modules";

    public JDBCPoolFilter filter(Path poolFolder) {
        Path file = poolFolder.resolve(MODULES_FILE);
        if (!Files.isRegularFile(file)) {
            return JDBCPoolFilter.NONE;
        }
        try {
            Set<String> modules = new HashSet<>();
            for (String line : Files.readAllLines(file)) {
                if (!line.trim().isEmpty()) {
                    modules.add(line.trim());
                }
            }
            return modules::contains;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
