package oracle.dbtools.plugin.api.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The modules that a {@link DependencyInjectionModule} needs loaded with it.
 */
public final class ModuleDependencies {
    private final List<Class<?>> modules;

    ModuleDependencies(Class<?>... modules) {
        this.modules = Collections.unmodifiableList(Arrays.asList(modules));
    }

    public List<Class<?>> modules() {
        return modules;
    }
}
