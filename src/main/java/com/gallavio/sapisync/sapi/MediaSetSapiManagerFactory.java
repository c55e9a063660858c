/*
 * Chooses which IMediaSetSapiManager implementation to use from the server's SAPI version. Servers
 * at 19.5.0 or newer get MediaSetSapiManager, which needs only the handler. Older servers, or any
 * failure while checking the version, get MediaSetSapiManager_v19, which also needs localization,
 * configuration and the refreshable plugin. getNewInstance wires all of these from the Controller
 * singleton.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

public class MediaSetSapiManagerFactory {
    /**
     * Lowest SAPI version served by the newer manager; the comparison is inclusive.
     */
    private static final String MIN_NEW_SERVER_VERSION = "19.5.0";

    private static final String TAG_LOG = "MediaSetSapiManagerFactory";

   /**
    * Builds a new SapiHandler on each call; the plugin is passed through and is only used by the
    * v19 manager.
    */
   public static MediaSetSapiManagerFactory getNewInstance(RefreshablePlugin refreshablePlugin) {
        Controller controller = Controller.getInstance();
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());

        return new MediaSetSapiManagerFactory(ServerCaps.from(configuration), sapiHandler,
                controller.getLocalization(), configuration, refreshablePlugin);
    }

    private final ServerCaps serverCaps;
    private final SapiHandler sapiHandler;
    private final Localization localization;
    private final Configuration configuration;
    private final RefreshablePlugin refreshablePlugin;

    public MediaSetSapiManagerFactory(ServerCaps serverCaps, SapiHandler sapiHandler, Localization localization, Configuration configuration, RefreshablePlugin refreshablePlugin) {
        this.serverCaps = serverCaps;
        this.sapiHandler = sapiHandler;
        this.localization = localization;
        this.configuration = configuration;
        this.refreshablePlugin = refreshablePlugin;
    }

    public IMediaSetSapiManager getMediaSetSapiManager() {
        try {
            // Version 19.5.0 itself compares equal and takes the newer manager, while for example
            // 19.4.0 falls through to v19.
            if (serverCaps.getSapiVersion().compareTo(new Version(MIN_NEW_SERVER_VERSION)) >= 0) {
                Log.debug(TAG_LOG, () -> "Going to use MediaSetSapiManager object. This means that server version is >= 19.5");
                return new MediaSetSapiManager(sapiHandler);
            }
            // This branch covers every version below 19.5.0, not only 19.0.
            Log.debug(TAG_LOG, () -> "Going to use MediaSetSapiManager_v19 object. This means that server version is <= 19.0");
            return new MediaSetSapiManager_v19(sapiHandler, localization, configuration, refreshablePlugin);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error checking the sapi version: return the IMediaSetSapiManager implementation for server 19.0.0", e);
            return new MediaSetSapiManager_v19(sapiHandler, localization, configuration, refreshablePlugin);
        }
    }
}
