/*
 * Declares the dependency-injection module for URL mapping, published under the NAME constant,
 * together with the modules it requires and the types it contributes for injection. The container
 * finds it through @Provides and reads the lists returned by dependencies and types.
 */
package oracle.dbtools.url.mapping;

import javax.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.cloud.LegacyCloudTenantMappingLoader;
import oracle.dbtools.url.mapping.db.ConnectionSchemaTypePatterns;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;
import oracle.dbtools.url.mapping.defaultpool.LegacyTenantMappingLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.MapURL;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolConfigsSerializer;
import oracle.dbtools.url.mapping.node.NodeMapper;
import oracle.dbtools.url.mapping.node.NodeURLMapper;
import oracle.dbtools.url.mapping.tenant.TenantMappingFilter;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

@Provides
@Named(URLMappingModule.NAME)
public class URLMappingModule implements DependencyInjectionModule
{
    @Override
    public ModuleDependencies dependencies ()
    {
        // The types registered below inject services from these modules, so a new type that needs
        // something provided elsewhere needs that module listed here as well.
        return DependencyInjectionModule.requires(
                CommonModule.class,
                ConfModule.class,
                JDBCCommonModule.class,
                CacheModule.class,
                HttpModule.class);
    }

    public TypeReflections types ()
    {
        // The list includes the module class itself and SchemaOverride from the common config
        // package, alongside types from the cloud, db, defaultpool, file, node and tenant
        // subpackages.
        return DependencyInjectionModule.types(
                RequestMappersProvider.class,
                URLMappingModule.class,
                LegacyCloudTenantMappingLoader.class,
                ConnectionSchemaTypePatterns.class,
                DatabaseURLMappingDependencies.class,
                DatabaseURLMappingsProvider.class,
                JDBCDataSourcesProvider.class,
                SchemaTargetsProvider.class,
                LegacyTenantMappingLoader.class,
                FileTenantMappings.class,
                MapURL.class,
                PoolConfigs.class,
                PoolConfigsSerializer.class,
                NodeMapper.class,
                NodeURLMapper.class,
                TenantMappingFilter.class,
                TenantMappingIdentifiers.class,
                TenantMappings.class,
                SchemaOverride.class);
    }

    public static final String NAME = "oracle.dbtools.url.mapping";
}
