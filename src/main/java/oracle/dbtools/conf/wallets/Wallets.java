package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The wallets of a configuration folder: each pool folder (and {@code global}) keeps its secrets in
 * {@code wallet/cwallet.sso}.
 */
public class Wallets {
    private static final String WALLET_FOLDER = "wallet";

    private final Path configFolder;
    private final Log log;

    public Wallets(Path configFolder, Log log) {
        this.configFolder = configFolder;
        this.log = log;
    }

    /** The wallet of the folder, or null when it has none. */
    public Wallet read(Path folder) throws IOException {
        Path file = folder.resolve(WALLET_FOLDER).resolve(Wallet.FILE_NAME);
        if (!Files.isRegularFile(file)) {
            if (log != null) {
                log.fine("No wallet at " + file + " in " + configFolder);
            }
            return null;
        }
        return Wallet.read(file);
    }

    public void write(Path folder, Wallet wallet) throws IOException {
        Path file = folder.resolve(WALLET_FOLDER).resolve(Wallet.FILE_NAME);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            wallet.write(out);
        }
    }
}
