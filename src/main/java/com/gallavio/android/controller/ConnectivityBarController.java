/*
 * Shows a permanent crouton under the app bar while roaming or disconnected, and hides it when the
 * condition clears. The constructor registers for connectivity and configuration bus messages and
 * refreshes once. refresh reads the network status and picks a ConnectivityCondition with its
 * text, colors, image and click action. It hides the old crouton on a change, then shows the new
 * one, while lastConnectivityCondition and lastUpdateStamp carry state between refreshes.
 */
package com.gallavio.android.controller;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationController;
import com.gallavio.client.controller.RoamingNotificationController;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.Box;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.jazz.androidsync.R;

/**
 * A controller for the connectivity bar (the bar displayed under the app bar
 * when the app is on roaming, or connectivity is missing)
 *
 */
public class ConnectivityBarController extends NotificationBarController {

    private final static String TAG_LOG = ConnectivityBarController.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between two roaming notification checks in refresh; inside that
     * gap the roaming bar is not shown.
     */
    private static final int THRESH_HOLD = 2000; //milliseconds

    /**
     * Null marker for "show nothing"; refresh compares against it by reference, which amounts to a
     * null check.
     */
    private static final String DONT_SHOW = null;

    private static enum ConnectivityCondition {
        ROAMING_ALLOWED,
        ROAMING_BLOCKED,
        NO_CONNECTION,
        CONNECTION_OK,
        UNDEFINED;
    }

    /**
     * Starts as UNDEFINED, so the first refresh always sees a change and hides any leftover
     * connectivity crouton.
     */
    private ConnectivityCondition lastConnectivityCondition = ConnectivityCondition.UNDEFINED;
    /**
     * A stamp of zero lets the first refresh on a mobile connection always pass the time check.
     */
    private long lastUpdateStamp = 0L;

    /**
     * Used as the click action only for the two roaming croutons.
     */
    private final CroutonContent.OnClickListener openRoamingSettings = (screen) -> {
            AndroidDisplayManager displayManager = (AndroidDisplayManager)Controller.getInstance().getDisplayManager();
            displayManager.showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
            return true;
        };

    public ConnectivityBarController (Context context) {
        super(context);
        Log.trace(TAG_LOG, () -> "initialized roaming bar controller, registering on bus");
        // Handlers are registered before the first refresh, so the bar matches the current state
        // at once and later changes are received.
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        refresh();
    }

    @Override
    public void receiveMessage(BusMessage msg) {

        // Unknown message types are logged and cause no refresh.
        boolean process = false;
        if (msg instanceof ConnectivityChangeMessage) {
            process = processConnectivityChangeMessage();
        } else if (msg instanceof Configuration.ConfigurationChangeMessage) {
            process = processConfigurationChangeMessage((Configuration.ConfigurationChangeMessage) msg);
        } else {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Message received belongs to the wrong class: " + msg.getClass().getSimpleName());
            }
        }

        if (process) {
            refresh();
        }
    }

    @Override
    public void refresh() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "refresh");
        }

        Box croutonImage = CroutonContent.NO_IMAGE;
        int backgroundColor = Color.WHITE;
        int textColor = Color.WHITE;
        CroutonContent.OnClickListener onClickListener = null;
        ConnectivityCondition newConnectivityCondition;
        String message;
        String textforCheckRoaming;
        boolean disableRoamingInStatus = false;
        boolean refresh = false;

        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();

        long elapsedMillis = System.currentTimeMillis() - lastUpdateStamp;

        NotificationController flagcontroller = new NotificationController(Controller.getInstance());

        // On mobile data, once more than 2000 ms have passed since the last stamp, the roaming bar
        // is allowed unless the roaming notification was shown before, and the stamp moves on.
        // Otherwise, including any non-mobile connection, disableRoamingInStatus is true. For
        // example, a refresh 1500 ms after the stamp hides the roaming bar.
        if (networkStatus.isMobileConnected() &&
            elapsedMillis > THRESH_HOLD) {

            disableRoamingInStatus =
                RoamingNotificationController.isRoamingNotificationDisplayedBefore(networkStatus);
            lastUpdateStamp = System.currentTimeMillis();
        } else {
            disableRoamingInStatus = true;
        }

        // Roaming is tested before disconnection, so a roaming data connection never gets the
        // no-connection bar.
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            if (networkStatus.isDataRoamingEnable() && !disableRoamingInStatus) {

                // Example: roaming with data roaming on, 3000 ms after the last stamp and no
                // earlier roaming notification. A roaming saver status of 2 gives ROAMING_BLOCKED
                // with the block colors and warning icon; any other status gives ROAMING_ALLOWED
                // with the inverse icon.
                if (isRoamingSaverTrafficLightRed()) {
                    newConnectivityCondition = ConnectivityCondition.ROAMING_BLOCKED;
                    textforCheckRoaming = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    Integer color = ContextCompat.getColor(context, R.color.notificationbar_background_block_connections);
                    backgroundColor = color.intValue();
                    textColor = ContextCompat.getColor(context, R.color.notificationbar_foreground_block_connections);
                    croutonImage = new Box(R.drawable.notification_warning);
                    onClickListener = openRoamingSettings;
                } else {
                    newConnectivityCondition = ConnectivityCondition.ROAMING_ALLOWED;
                    textforCheckRoaming = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    backgroundColor = ContextCompat.getColor(context, R.color.notificationbar_background_allow_connections);
                    textColor = ContextCompat.getColor(context, R.color.notificationbar_foreground_allow_connections);
                    croutonImage = new Box(R.drawable.notification_warning_inverse);
                    onClickListener = openRoamingSettings;
                }
                message = textforCheckRoaming;

                // The roaming saver system notification is shown on each refresh that shows a
                // roaming crouton.
                flagcontroller.showNotificationRoamingSaver(Controller.getInstance().getConfiguration().getRoamingSaverStatus());
            } else {
                //do not display anything
                newConnectivityCondition = ConnectivityCondition.CONNECTION_OK;
                message = DONT_SHOW;
                refresh = true;
            }

        } else if (networkStatus.isDisconnected()) {
            newConnectivityCondition = ConnectivityCondition.NO_CONNECTION;
            message = localization.getLanguage("roaming_bar_no_connection");
            backgroundColor = ContextCompat.getColor(context, R.color.notificationbar_background_no_connection);
            textColor = ContextCompat.getColor(context, R.color.notificationbar_foreground_no_connection);
            croutonImage = CroutonContent.NO_IMAGE;
        } else {
            newConnectivityCondition = ConnectivityCondition.CONNECTION_OK;
            message = DONT_SHOW;
            refresh = true;
        }

        //remove the current message when there's a change in the conectivity status
        refresh = (refresh || (newConnectivityCondition != lastConnectivityCondition));
        lastConnectivityCondition = newConnectivityCondition;

        if (refresh) {
            //hide the current message and display the new one
            hide();
            // Both the connectivity croutons and notification 13 of the notification controller
            // are removed before any new message is shown.
            flagcontroller.hideNotification(13);
        }

        //display the new message when it is needed to display it
        if (message != DONT_SHOW) {
            show(message, backgroundColor, textColor, croutonImage, onClickListener);
        }
    }

    protected Context getContext() {
        return context;
    }

    protected void show(String message, int backgroundColor, int textColor, Box croutonImage,
                        CroutonContent.OnClickListener onCroutonClickListener) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "show " + message);
        }

        DisplayManager dm = Controller.getInstance().getDisplayManager();

        // The crouton is permanent and belongs to the CONNECTIVITY_WARNING category, which is the
        // category hide clears.
        CroutonContent croutonContent = new CroutonContent(message,
                CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
        croutonContent.setBackgroundColor(backgroundColor);
        croutonContent.setForegroundColor(textColor);
        croutonContent.setImage(croutonImage);

        croutonContent.setOnClickListener(onCroutonClickListener);
        croutonContent.setPermanent(true);

        dm.showCrouton(croutonContent);

    }

    /**
     * Every connectivity change leads to a refresh.
     */
    private boolean processConnectivityChangeMessage() {

        boolean process = true;
        Log.debug(TAG_LOG, () -> "Message received, it is a ConnectivityChangeMessage, "
                + "we can use it to update status");

        return process;
    }

    private boolean processConfigurationChangeMessage(Configuration.ConfigurationChangeMessage msg) {

        boolean process = false;
        int type = msg.getType();

        // Only type 5 triggers a refresh; every other configuration change is logged and ignored.
        if (type == 5) {
            Log.debug(TAG_LOG, () -> "Message received, it is a ConfigurationChangeMessage due to a change "
                    + "in roaming server status, we can use it to update status");
            process = true;
        } else {
            Log.debug(TAG_LOG, () -> "Message received, it is a ConfigurationChangeMessage but unrelated to "
                    + "roaming server status, ignoring it");
        }

        return process;
    }

    private void hide() {
        Log.trace(TAG_LOG, () -> "hide");
        DisplayManager dm = Controller.getInstance().getDisplayManager();
        dm.hideAllCroutons(CroutonContent.CroutonCategory.CONNECTIVITY_WARNING);
    }

    /**
     * Tells whether the roaming saver status is red (roaming connections blocked)
     */
    private boolean isRoamingSaverTrafficLightRed() {
        int modeRoamingSaver =
            Controller.getInstance().getConfiguration().getRoamingSaverStatus();
        // A status equal to 2 counts as red, which selects the blocked bar in refresh.
        return modeRoamingSaver == 2;
    }

}
