/*
 * Registers CacheConfigurations as a type for dependency injection; the module depends on no other
 * module.
 */
package oracle.dbtools.cache;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The cache settings.
 */
@Provides
public class CacheModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(CacheConfigurations.class);
    }
}
