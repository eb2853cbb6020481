package oracle.dbtools.plugin.api.di;

import java.util.Arrays;

import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A group of types that the start loads into the container, with the modules it needs.
 */
public interface DependencyInjectionModule {
    ModuleDependencies dependencies();

    TypeReflections types();

    static ModuleDependencies requires(Class<?>... modules) {
        return new ModuleDependencies(modules);
    }

    static TypeReflections types(Class<?>... types) {
        return TypeReflections.of(Arrays.asList(types));
    }
}
