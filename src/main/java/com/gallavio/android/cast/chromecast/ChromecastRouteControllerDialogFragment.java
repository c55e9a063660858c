/*
 * Creates the Chromecast controller dialog with volume control enabled, and hides and reshows that
 * dialog around configuration changes.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

public class ChromecastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    /**
     * Set only by onCreateControllerDialog, and onConfigurationChanged relies on it already being
     * assigned.
     */
    private ChromecastMediaRouteControllerDialog chromecastMediaRouteController;

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        chromecastMediaRouteController = new ChromecastMediaRouteControllerDialog(context);
        chromecastMediaRouteController.setVolumeControlEnabled(true);
        return chromecastMediaRouteController;
    }

    /**
     * Called by the system when the device configuration changes while this fragment
     * is added to the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialog is hidden before the base class handles the new configuration and shown again
        // afterward.
        chromecastMediaRouteController.hide();
        super.onConfigurationChanged(newConfig);
        chromecastMediaRouteController.show();
    }
}
