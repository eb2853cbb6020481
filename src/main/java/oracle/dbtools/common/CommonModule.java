/*
 * Registers the pool targets type with the injection container and requires no other modules. When
 * the module is loaded, DataSourceTargets is therefore added to the known types.
 */
package oracle.dbtools.common;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The shared services: the pools of the configuration folder.
 */
@Provides
public class CommonModule implements DependencyInjectionModule {
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(oracle.dbtools.common.pools.DataSourceTargets.class);
    }
}
