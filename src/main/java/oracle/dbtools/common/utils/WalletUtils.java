package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.dbtools.jdbc.OracleDataSources;
import oracle.dbtools.jdbc.wallet.DatabaseToolsProperties;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.Messages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Utility methods to manage Oracle Cloud wallet.
 */
public class WalletUtils {

    /**
     * Verifies that the URL is valid.
     * 
     * @param ctx Script runner context.
     * @param proxyValue proxy value
     * @return If URL is valid, a URI instance. <code>null</code>, else.
     */
    public static URI httpsProxy(ScriptRunnerContext ctx, String proxyValue) {
        URI httpsProxy = null;
        try {
            if (!proxyValue.startsWith("http://") && !proxyValue.startsWith("https://")) {
                proxyValue = "https://" + proxyValue;
            }
            httpsProxy = new URI(proxyValue);
        } catch (URISyntaxException e) {
            ctx.write(MessageFormat.format(Messages.getString("CLOUD_INVALID_PROXY"), proxyValue) + //$NON-NLS-1$ 
                "\n"); //$NON-NLS-1$
        }
        return httpsProxy;
    }


    /**
     * Gets the content of the wallet file using FileUtils and opens it as a cloud
     * credential archive, storing it in the context when it is configurable.
     * 
     * @param ctx Script Runner Context
     * @param walletFileName String containing file URL to wallet file
     * @param httpsProxy Proxy url
     * @return walletArchive OracleWalletArchive
     */
    public static OracleWalletArchive setWallet(ScriptRunnerContext ctx, String walletFileName,
        URI httpsProxy) {
        URLConnection fUrl = FileUtils.getFile(ctx, walletFileName);
        OracleWalletArchive walletArchive = null;

        try (InputStream contents = fUrl.getInputStream();) {
            walletArchive = OracleWalletArchive.read(contents);
            if (httpsProxy != null) {
                // Update existing properties with proxy value
                DatabaseToolsProperties oldProperties = walletArchive.getDatabaseToolsProperties();
                DatabaseToolsProperties.Builder propBuilder = oldProperties.modify();
                propBuilder.httpsProxy(httpsProxy);
                DatabaseToolsProperties newProperties = propBuilder.build();
                OracleWalletArchive.Builder archiveBuilder = walletArchive.modify();
                archiveBuilder.databaseToolsProperties(newProperties);
                walletArchive = archiveBuilder.build();
            }
            if (walletArchive.isConfigurable()) {
                ctx.putProperty("script.runner.walletarchive.zip", walletArchive);
                ctx.putProperty("script.runner.walletarchive.location", walletFileName);
            } else {
                ctx.write(MessageFormat.format(Messages.getString("CLOUD_ARCHIVE_INVALID"), //$NON-NLS-1$
                    walletFileName) + "\n");
            }
        } catch (Exception ex) {
            ctx.write(MessageFormat.format(Messages.getString("CLOUD_INVALID"), walletFileName) + //$NON-NLS-1$
                "\n");
        }
        return walletArchive;
    }

    /**
     * Configure connection data source using Valid wallet file.
     * 
     * @param url JDBC URL or cloud service alias.
     * @param props Connection properties as collected by SQLcl.
     * @param ctx Script Runner Context.
     * @return connection data source.
     * @throws SQLException if the wallet cannot be applied to the data source
     */
    public static OracleDataSource configureDataSource(String url, Properties props,
        ScriptRunnerContext ctx) throws SQLException {
        OracleDataSource datasource = new OracleDataSource();

        Properties filteredProps = new Properties();
        filteredProps.putAll(props);

        String user = (String) filteredProps.get("user"); //$NON-NLS-1$
        String password = (String) filteredProps.get("password"); //$NON-NLS-1$


        OracleWalletArchive walletArchive =
            (OracleWalletArchive) ctx.getProperty("script.runner.walletarchive.zip");

        String serviceAlias = getCloudServiceAlias(url, ctx);

        if (walletArchive != null) {
            try {
                OracleDataSources.Builder builder = //
                    OracleDataSources.instance().builder();
                if (serviceAlias != null) {
                    builder.serviceAlias(serviceAlias);
                } else {
                    builder.serviceAlias("@");
                }
                walletArchive.configure(builder);
                builder.configure(datasource);
                if (serviceAlias != null && serviceAlias.length() > 0) {
                    filteredProps.remove("oracle.net.tns_admin");
                    filteredProps.remove("oracle.net.wallet_location");
                    filteredProps.remove("oracle.net.ssl_server_dn_match");
                    filteredProps.putAll(datasource.getConnectionProperties());
                    if (user != null && user.length() > 0) {
                        builder.user(user);
                    }
                    if (password != null && password.length() > 0) {
                        builder.password(password);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        if (serviceAlias == null || serviceAlias.length() == 0) {
            datasource.setURL(url);
        }
        datasource.setConnectionProperties(filteredProps);
        return datasource;
    }

    /**
     * if script.runner.walletarchive.zip is set and cloud service alias is given and is not a URL
     * 
     * @param connectDB cloud service alias string
     * @param ctx ScriptRunnerContext
     * @return Return the cloud service alias associated with the connecting database
     */
    public static String getCloudServiceAlias(String connectDB, ScriptRunnerContext ctx) {
        /*
         * if script.runner.walletarchive.zip is set and cloud service alias is not a URL
         */
        OracleWalletArchive walletArchive =
            (OracleWalletArchive) ctx.getProperty("script.runner.walletarchive.zip");

        if (walletArchive != null) {
            if (connectDB == null || connectDB.length() == 0) {
                return walletArchive.getDatabaseToolsProperties().serviceAlias();
            }

            String serviceAlias = connectDB;

            if (serviceAlias.startsWith("jdbc:oracle:thin:@")) {
                serviceAlias = serviceAlias.substring("jdbc:oracle:thin:@".length());
            }

            if (serviceAlias != null && serviceAlias.length() > 0 && !hasUrlStub(serviceAlias)) {
                if (walletArchive.getTNSNames().getTNSEntry(serviceAlias) != null) {
                    return serviceAlias;
                }
            }
        }
        return null;
    }

    private static boolean hasUrlStub(String url) {
        if (url != null) {
            String[] dbstubs = {"jdbc:oracle:", "jdbc:oracle:thin", "jdbc:oracle:oci",
                    "jdbc:oracle:kprb", "jdbc:default:connection", "jdbc:timesten:direct",
                    "jdbc:timesten:client", "jdbc:oracle:orest", "http:", "https:"};
            for (String stub : dbstubs) {
                if (url.startsWith(stub)) {
                    return true;
                }
            }
        }
        return false;
    }
}
