/*
 * Copies pool secrets from a wallet under a legacy configuration root into a new wallet under a
 * local root, renaming the pool part of each alias. A Builder collects the log and both root
 * paths. migrate() then reads global/wallet below the legacy root, renames the matching aliases
 * and writes cwallet.sso into global/wallet below the local root.
 */
package oracle.dbtools.installer.migrate;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Set;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

public class GlobalWallet {
	private static final String GLOBAL_FOLDER = "global";
	private static final String WALLET_FOLDER = "wallet";

	private static final String LEGACY_PU_POOL_ID = "|apex|pu|";
	private static final String LOCAL_PU_POOL_ID = "|default|lo|";

	private final Path legacyPath;
	private final Path localPath;
	private final Log log;

	public GlobalWallet(final Log log, final Path legacyPath, final Path localPath) {
		this.log = log;
		this.legacyPath = legacyPath;
		this.localPath = localPath;
	}

	/**
	 * Migrates legacy pu wallet entries to local. The legacy global
	 * wallet is located in global/wallet below the legacy path.
	 * 
	 * @throws IOException if the wallet cannot be read or written
	 */
	public void migrate() throws IOException {
		Path legacyWalletPath = atpWalletPath(legacyPath);
		if (Files.exists(legacyWalletPath)) {
			Wallet legacyWallet = Wallet.read(legacyWalletPath);
			Set<String> aliases = legacyWallet.secrets();
			// When the legacy wallet holds no secrets, nothing is created or written, not even the
			// local directory.
			if (aliases.size() > 0) {
				// create directory and wallet file
				Path localWalletPath = atpWalletPath(localPath);
				if (!Files.exists(localWalletPath)) {
					java.nio.file.Files.createDirectories(localWalletPath);
				}
				Path localWalletName = localWalletPath.resolve("cwallet.sso");
				
				Wallet.Builder autoLoginWallet = Wallet.builder();
				for (String alias : aliases) {
					// Only aliases starting with the legacy prefix are copied; all others are left
					// out. replace swaps every occurrence, so "|apex|pu|x" becomes
					// "|default|lo|x".
					if (alias.startsWith(LEGACY_PU_POOL_ID)) {
						// replace legacy alias with local
						String puAlias = alias.replace(LEGACY_PU_POOL_ID, LOCAL_PU_POOL_ID);
						autoLoginWallet.set(puAlias, legacyWallet.getSecret(alias));
						log.fine("migrateGlobalWallet, oldAlias=" + alias + " newAlias=" + puAlias);
					}
				}

				// The wallet is built only after every alias is set, and try-with-resources closes
				// the stream even if writing fails.
				try (OutputStream out = Files.outputStream(localWalletName)) {
					Wallet wallet = autoLoginWallet.build();
					wallet.write(out);
				}
			}
		} else {
			// A missing legacy wallet is only logged, and migration returns without an error.
			log.info(InstallCommandLineMessages.format("INFO_FILE_NOT_EXIST", legacyWalletPath.toString()));
		}
	}
	
	/**
	 * For example, /conf gives /conf/global/wallet; the same layout is used for both the legacy
	 * and the local root.
	 */
	public static Path atpWalletPath(Path parent) {
		return parent.resolve(GLOBAL_FOLDER).resolve(WALLET_FOLDER);
	}

	public static Builder builder(Log log) throws IOException {
		return new Builder(log);
	}

	public static class Builder {
		private Path legacyPath;
		private Path localPath;
		private final Log log;

		Builder(Log log) {
			this.log = log;
		}
		
		/**
		 * Any path left unset stays null and is passed to the constructor as is.
		 */
		public GlobalWallet build() {
			return new GlobalWallet(log,legacyPath, localPath);
		}
		
		public Builder legacyPath(final Path path) {
			this.legacyPath = path;
			return this;
		}
		
		public Builder localPath(final Path path) {
			this.localPath = path;
			return this;
		}
	}
	
}
