/*
 * Creates the three kinds of platform HTTP connection adapters and gives each the same setup: the
 * user agent from Configuration, SSL handling from Customization, and a roaming check that can
 * mark the connection forbidden. The forbidden flag is decided once, when the adapter is created,
 * from the network state at that moment.
 */
package com.gallavio.client.configuration;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.network.NetworkStatusObserver;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.HttpConnectionFactory;
import com.gallavio.util.Log;

public class ConfigurationBasedHttpConnectionFactory implements HttpConnectionFactory {

    private static final String TAG_LOG = "ConfigurationBasedHttpConnectionFactory";

    private final Configuration configuration;
    private final Customization customization;

    public ConfigurationBasedHttpConnectionFactory(Configuration configuration, Customization customization) {
        this.configuration = configuration;
        this.customization = customization;
    }


    @Override
    public HttpConnectionAdapter createHttpConnectionForSapi() {
        HttpConnectionAdapter sapiConn = PlatformFactory.createHttpConnectionAdapterForSapi();
        configureConnection(sapiConn);
        return sapiConn;
    }

    @Override
    public HttpConnectionAdapter createHttpConnectionForSyncML() {
        HttpConnectionAdapter syncMlConn = PlatformFactory.createHttpConnectionAdapterForSyncML();
        configureConnection(syncMlConn);
        return syncMlConn;
    }

    @Override
    public HttpConnectionAdapter createNormalHttpConnection() {
        HttpConnectionAdapter commonConn = PlatformFactory.createNormalHttpConnectionAdapter();
        configureConnection(commonConn);
        return commonConn;
    }

    private void configureConnection(HttpConnectionAdapter httpConn) {
        httpConn.setUserAgent(configuration.getUserAgent());
        httpConn.setSkipSSL(customization.isSslCertificateSkipped());
        httpConn.setUseCustomSSLCertificate(customization.isSslCertificateCustomized());

        boolean isNewConnectionForbidden = false;
        // While roaming, the network observer is first asked to notify its current state, whatever
        // the roaming saver setting.
        if (PlatformFactory.createNetworkStatus().isDataConnectionOverNetworkRoaming()) {
            // Force a notification of the current network state to the observer
            NetworkStatusObserver.getInstance().notifyCurrent();
            Log.debug(TAG_LOG, () -> "Network roaming with no Wi-Fi connection detected");

            // Only a roaming saver status of exactly 2 forbids the connection; any other value
            // leaves it allowed.
            if(configuration.getRoamingSaverStatus() == 2) {
                Log.debug(TAG_LOG,() -> "The newly created HTTP connection is FORBIDDEN");
                isNewConnectionForbidden = true;
            }
        }
        // Set on every path, so a connection created while not roaming is explicitly marked
        // allowed.
        httpConn.setConnectionForbidden(isNewConnectionForbidden);
    }
}
