package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * Applies command-line set, secret and remove requests to a pool folder's pool.xml, its wallet, or
 * the global configuration.
 */
public class LocalPoolSettings {	
	
	final private LocalPoolConfigDependencies deps;
    final private Path poolFolder;
    final private Map<String, ConfigurationSetting> settings;
 	static final String CLI_CONFIG_INFO = "ords config info";
    private static final String CLI_CONFIG_SECRET = "ords config secret ";
    private static final String CLI_CONFIG_SET = "ords config set ";
    private static final String SECRET_VALUE_MASK = "******";
        
    public LocalPoolSettings(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings, final Path poolFldr) {
        this.deps = deps;
        this.settings = settings;
        // A null folder falls back to the default pool folder from the dependencies.
        poolFolder = poolFldr != null ? poolFldr : deps.defaultPoolFolder();
    }
    /**
     * Update a pool specific or a global configuration setting.
     * @param name
     * @param value
     * @param showNoChanges
     * @throws Exception
     */
    public void updateSetting(final String name, final String value, final boolean showNoChanges) throws Exception  {
            
        //get the config setting.
        final ConfigurationSetting setting = settings.get(name);
        // Secret can only be added via ords config secret <pool name> <setting name>
        final boolean isSecret =  setting != null && setting.isSecure();
        // Secure settings are refused here so their values never go into pool.xml as plain text;
        // the message points to the secret command instead.
        if(isSecret) {  
        	throw new IllegalArgumentException(JDBCPoolMessages.from("SET_SECRET_NOT_ALLOWED", CLI_CONFIG_SET + name, CLI_CONFIG_SECRET + name).toString());
        }
        
        // Not an ords setting, but we will allow us to still add the setting.
        // A warning message would be displayed.
        if(setting == null) {
      	
        	// Unknown names are still written after this warning, and are treated as pool
        	// specific.
        	deps.log().warning(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", name, LocalPoolSettings.CLI_CONFIG_INFO).toString());
        }
               
        // Known global settings go to the global configuration; everything else goes to this
        // pool's pool.xml.
        final boolean isPoolSpecific = setting == null || !setting.isGlobal();
        
        final LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);
        if (isPoolSpecific ) {
            // Compared against the merged view, so a pool value equal to the inherited global
            // value is not written to pool.xml.
            final String existingVal = locator.conf().get(name);
            
            // value must not be null; equal values skip the write and only log when showNoChanges
            // is set.
            if(!value.equals(existingVal)) {    // need to update, values are different         
                locator.set(name, value);
            	deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", name, value, locator.name()));
            } else {
                if (showNoChanges) {
            		deps.log().info(JDBCPoolMessages.format("LOCAL_CONFIG_NO_UPDATES", name, locator.name()));
                }
            }
        } else { // stored in the global configuration.
            final String existingVal = deps.globalSettings().get(name);
            
            if(!value.equals(existingVal)) {       // need to update, values are different
                deps.set(name, value);
            	deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE", name, value));

            } else {
                if (showNoChanges) {
                	deps.log().info(JDBCPoolMessages.format("LOCAL_CONFIG_GLOBAL_NO_UPDATES", name));
                }
            }
        }       
    }
    
    /**
     * Update the wallet entry and the password.
     * 
     * @param settingName
     * @param encryptedPwd
     * @throws IOException 
     */
    public void updateSecret(final String settingName, final String encryptedPwd) throws IOException {
        // By default the value is treated as encrypted and decrypted before it is stored.
        updateSecret(settingName, encryptedPwd, true);

    }
    
    
    /**
     * Update the wallet entry and the password.
     * 
     * @param settingName
     * @param encryptedPwd
     * @param decrypt true if you want the password to be decrypted
     * @throws IOException 
     */
    public void updateSecret(final String settingName, final String encryptedPwd, final boolean decrypt) throws IOException {
        final LocalPoolLocator poolLocator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null, poolFolder);  
        final String secretName = settingName;

        final Wallet existing = deps.wallets().read(poolFolder);

        // With no wallet yet in the folder, a new one is built so the first secret can still be
        // stored.
        final Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();
        // A leading @ is stripped, e.g. "@abc" is stored as "abc"; only the first character is
        // removed.
        final String password = encryptedPwd.startsWith("@") ? encryptedPwd.substring(1) : encryptedPwd;
        final boolean isDatabasePassword = "db.password".equals(secretName);

        if (isDatabasePassword)
        { // database password
            final Configuration conf = poolLocator.conf();
            final DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf);
            
            // When pool.xml lacks the database details, a wallet holding exactly one service alias
            // supplies them; with zero or several aliases no specifier is used.
            final DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 ? DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) : fromConf;
            
            // use either the username in the config or a default public user.
            if(specifier == null) { // if we do not have all the values from the pool.xml, just store the db password
                // Without a specifier the password is stored under the plain setting name, not
                // tied to a database and user.
                modified.set(secretName, (decrypt ? Passwords.comingIn(password) : password).toCharArray());
            } else {
                // The username defaults to ORDS_PUBLIC_USER when db.username is not set in the
                // merged configuration.
                final String user = conf.get("db.username", "ORDS_PUBLIC_USER");
                modified.set(specifier, user, (decrypt ? Passwords.comingIn(password) : password).toCharArray());
            }

        } else { // set the password for the setting name
            final ConfigurationSetting setting = settings.get(settingName);

            if(setting == null) {
               deps.log().warning(JDBCPoolMessages.from("LOCAL_POOL_CONFIG_UKNOWN_SETTING", settingName, CLI_CONFIG_INFO).toString());
            }
            if(decrypt) {
                modified.set(secretName, Passwords.comingIn(password).toCharArray());
            } else {
                modified.set(secretName, password.toCharArray());
            }
        }

        deps.wallets().write(poolFolder, modified.build());
        // The real value is masked in the log message.
        deps.log().info(JDBCPoolMessages.format("LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE", secretName, SECRET_VALUE_MASK, poolLocator.name()));
    }
    
    /**
     * Removes secret(s) from the wallet.
     * 
     * @param settingName
     * @throws Exception
     */
	public void removeSecret(final String settingName) throws Exception {
		final LocalPoolLocator locator = new LocalPoolLocator(deps.globalSettings(), deps.wallets(), null,
				poolFolder);
		final String secretName = settingName;
		final boolean isDatabasePassword = "db.password".equals(secretName);
		// The configuration is read before the wallet; a missing or unreadable pool.xml fails here
		// before any wallet change.
		final Configuration conf = locator.conf();
		
		final Wallet existing = deps.wallets().read(poolFolder);

        final Wallet.Builder modified = existing == null ? Wallet.builder() : existing.modify();

		if (isDatabasePassword) {
			final DatabaseSpecifier fromConf = DatabaseSpecifier.from(conf); 
            // Same specifier lookup as in updateSecret, so removal targets the same wallet entry
            // that was stored.
            final DatabaseSpecifier specifier = fromConf == null && existing != null && existing.serviceAliases().size() == 1 ? DatabaseSpecifier.from(Iterables.first(existing.serviceAliases())) : fromConf;

			if(specifier == null) { // if we do not have all the values from the pool.xml, just remove the db password
				modified.remove(secretName);
			} else {
    			final String user = conf.get("db.username", "ORDS_PUBLIC_USER");
                modified.remove(specifier, user);
            }
			
		} else {
			modified.remove(secretName);
		}
        // The wallet is written even when it was absent before, leaving an empty wallet in the
        // folder.
        deps.wallets().write(poolFolder, modified.build());
    }
	
	/**
	 * Returns a Builder.
	 * 
	 * @return the builder
	 * @throws Exception
	 */
	public static Builder builder(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings) throws Exception {
        // Settings are required because updates look names up in this map to find secure and
        // global settings.
        if(settings == null || settings.isEmpty()) {
        	throw new IllegalArgumentException("The configuration settings cannot be null or empty.");
        }
                
        if(deps == null) {
        	throw new IllegalArgumentException("The dependencies cannot be null or empty.");
        }
		
		return new Builder(deps, settings);
	}
	
	public static class Builder {
		private Path poolFldr;	
		private final LocalPoolConfigDependencies deps;
		private final Map<String, ConfigurationSetting> settings;
		
		Builder(final LocalPoolConfigDependencies deps, final Map<String, ConfigurationSetting> settings) {
			this.deps = deps;
			this.settings = settings;
		}
		
		/**
		 * Creates the LocalPoolSettings object.
		 * 
		 * @return LocalPoolSettings object.
		 */
		public LocalPoolSettings build() {
			// If poolFolder was never called, the pool folder is null and the default folder is
			// used.
			return new LocalPoolSettings(deps, settings, poolFldr);
		}
		
		/**
		 * Change the {@code poolFolder} from the default considered by {@link LocalPoolSettings}
		 * to the provided path.
		 *
		 * @param poolFldr the setting value
		 * @return the builder
		 */
		public Builder poolFolder(final Path poolFldr) {
			this.poolFldr = poolFldr;
			return this;	
		}
	}
	
}
