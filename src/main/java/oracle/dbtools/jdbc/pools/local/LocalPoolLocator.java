package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Locates one local pool by its folder; the pool name and identifier come from the folder name,
 * and the merged configuration is loaded lazily on first use.
 */
public class LocalPoolLocator implements JDBCPoolLocator
{
	private final AtomicLoader<LocalPoolConfiguration> conf;
	private final transient DataSourceIdentifier id;
	private final ConfigurationLoader loader;
	private final transient LocalResourceModules localModules;
	private final Path poolFolder;
	private final String poolName;
	private final Wallets wallets;


	static final String POOL_CONF_FILE = "pool.xml";

	public LocalPoolLocator(final Configuration globalSettings, final Wallets wallets, final LocalResourceModules localModules, final Path poolFolder)
	{
		this.localModules = localModules;
		this.poolFolder = poolFolder;
		// The name is lower-cased, so folders differing only in letter case map to the same pool
		// name and identifier.
		this.poolName = poolFolder.getFileName().toString().toLowerCase();
		this.id = DataSourceIdentifier.builder(poolName).poolType(PoolType.LOCAL).build();
		this.wallets = wallets;
		this.loader = new ConfigurationLoader(wallets, poolFolder, globalSettings);
		// Nothing is read here; pool.xml and the wallet are first read when conf() or
		// configurator() asks for the configuration.
		conf = new AtomicLoader<LocalPoolConfiguration>(loader);
	}

	@Override
	public Configuration conf()
	{
		return conf.get();
	}

	public Optional<DataSourceConfigurator> configurator()
	{
		return Optional.<DataSourceConfigurator> of(conf.get());
	}

	@Override
	public DataSourceIdentifier id()
	{
		return id;
	}

	/**
	 * Delegates to {@link #isPoolFolder(Path) isPoolFolder(poolFolder)}
	 *
	 * @return true iff the provided folder contains a pool definition
	 */
	public boolean isPoolFolder()
	{
		return isPoolFolder(poolFolder);
	}

	public String name()
	{
		return poolName;
	}

	@Override
	public JDBCPoolFilter poolFilter()
	{
		// Without local modules no filter is applied, which is how the settings command builds
		// locators with a null modules argument.
		return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
	}

	@Override
	public String toString()
	{
		return "LocalPoolLocator [id=" + id + ", poolFolder=" + poolFolder + "]";
	}

	/**
	 * Unlike the lazy loader, this reads pool.xml and the wallet without merging in the global
	 * settings, so only pool-level values are visible.
	 */
	Configuration poolSpecificSettings() throws IOException
	{
		// properties specific to this pool
		final Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
		final ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
		final Wallet wallet = wallets.read(poolFolder);
		return new LocalPoolConfiguration(conf, wallet);
	}
	
	/**
	 * Removes a setting from the `local/<poolname>/pool.xml` file, if it exists.
	 * 
	 * @param name
	 * @throws IOException
	 */
	public void remove(final String name) throws IOException
	{
	    // properties specific to this pool
        final Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        final ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);
        
        // The whole file is rewritten from the read map; a missing name still leads to the file
        // being written back.
        write(conf.modify().remove(name).build(), ucpConfigurationFile);
	}

	/**
	 * Modifies/Updates pool.xml file (IO).
	 *
	 * @param name the setting name.
	 * @param value the setting value. For passwords make sure the encrypted password is decrypted.
	 * @throws IOException
	 */
	public void set(final String name, final String value) throws IOException
	{
		// properties specific to this pool
		final Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
		final ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);

		// add replaces or appends the value and the full file is rewritten; the cached
		// configuration in conf is not reloaded by this.
		write(conf.modify().add(name, value).build(), ucpConfigurationFile);	
	}

	private void write(final ConfigurationMap settings, final Path path) throws IOException
	{
	    // write out the configuration
        try (final OutputStream out = Files.outputStream(path);)
        {
            try (final InputStream in = settings.asInputStream();)
            {
                IOStreamsProvider.getInstance().copy(in, out);
            }
        }
	 
	}

	static boolean isPoolFolder(final Path path)
	{
		final Path ucpConfigurationFile = path.resolve(POOL_CONF_FILE);
		// Only a regular file counts; a directory named pool.xml does not make this a pool folder.
		return java.nio.file.Files.isRegularFile(ucpConfigurationFile);
	}

	private static ConfigurationMap merge(final Configuration globalSettings, final ConfigurationMap conf)
	{
		// Global settings are added first and pool settings after, so a key present in both takes
		// the pool value, e.g. global x=1 and pool x=2 merge to x=2.
		return conf.modify().clear().add(globalSettings).add(conf).build();
	}

	/**
	 * This class handles mapping configuration information in the local pool folder to the actual configurations needed by the
	 * localModules. An instance of this class is used as a lazy loader for the Configuration - it is called if the Configuration is requested.
	 */
	private static final class ConfigurationLoader implements Callable<LocalPoolConfiguration>
	{
		private final Configuration globalSettings;
		private final Path poolFolder;
		private final Wallets wallets;

		private ConfigurationLoader(final Wallets wallets, final Path poolFolder, final Configuration globalSettings)
		{
			this.wallets = wallets;
			this.poolFolder = poolFolder;
			this.globalSettings = globalSettings;
		}

		@Override
		public LocalPoolConfiguration call() throws IOException
		{
			// properties specific to this pool
			final Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
			final ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);

			// merge the global settings with those specific to this pool
			final ConfigurationMap merged = merge(globalSettings, conf);

			final Wallet wallet = wallets.read(poolFolder);
			return new LocalPoolConfiguration(merged, wallet);

		}

	}

}
