/*
 * Drives the terms-of-service screen. It turns the accept button into one of three outcomes: a
 * network error message, navigation to the signup screen, or a refresh of the terms text. It
 * listens for connectivity-change messages on the bus only between onResume and onPause, and
 * reloads the screen's web view when a change arrives while connected. initScreen must be called
 * first, since the click, navigation and reload handlers all use termsScreen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class TermsScreenController implements ScreenController, BusMessageHandler{

    private static final String TAG_LOG = "TermsScreenController";

    private final Controller controller;
    private final Configuration configuration;
    private final DisplayManager displayManager;
    private final NetworkStatus networkStatus;

    private TermsOfServiceScreen termsScreen;

    public TermsScreenController(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();
        // Created once here; onAcceptButtonClicked treats a null result as "connected" and skips
        // the offline check.
        this.networkStatus = PlatformFactory.createNetworkStatus();
    }

    public void initScreen(TermsOfServiceScreen termsScreen, String legalMessage) {
        this.termsScreen = termsScreen;
    }

    public void exitApp() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Exiting application");
        }
        try {
            // Logs out starting from the terms screen; any exception is only logged, so the caller
            // carries on normally.
            controller.getLogoutHandler().logoutAccountSettingScreen(termsScreen);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot instantiate next screen", e);
        }
    }

    public void nextScreen() {
        if(!configuration.getTermsAndConditionsAccepted()){
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Terms not accepted");
            }
            // Stored acceptance is false: show a generic localized error on the terms screen, then
            // leave through the logout path.
            String genericError = controller.getLocalization().getLanguage("share_error_generic_error");
            displayManager.showMessage(termsScreen, genericError);
            exitApp();
        } else{
            termsScreen.goToNextScreen();
        }
    }

    public void verifyAcceptance() {
        TermsAndConditionsHandler handler = new TermsAndConditionsHandler(controller);
        // Saves false before running the check, so the check always runs against a freshly reset
        // acceptance flag.
        handler.saveAcceptanceStatus(false);
        handler.checkAcceptanceStatus(false);
    }

    public void onPause() {
        // Pairs with the registration in onResume, so connectivity messages are not handled while
        // the screen is paused.
        Bus.getInstance().unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }

    public void onResume(Screen screen) {
        Bus.getInstance().registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    public boolean runOnSeparateThread() {
        return true;
    }

    public void onDestroy() {
    }

    public void onAcceptButtonClicked(boolean hasAccepted) {

        // The offline check wins over hasAccepted: when disconnected only the error is shown,
        // whatever the user chose.
        if(networkStatus != null && !networkStatus.isConnected())
            displayManager.showMessage(termsScreen, controller.getLocalization().getLanguage("terms_and_conditions_network_error"));
        else if(hasAccepted){
            // Opens signup before finishing this screen, so a screen is still showing during the
            // switch.
            this.displayManager.showScreen(Controller.ScreenID.SIGNUP_SCREEN_ID);
            termsScreen.finish();
        }else
            termsScreen.updateTermsOfUse();
    }

    public void receiveMessage(BusMessage messages) {
        if(messages instanceof ConnectivityChangeMessage){
            // Queries a fresh NetworkStatus for each message instead of using the field; it
            // reloads only when connected and termsScreen has been set.
            NetworkStatus ns = PlatformFactory.createNetworkStatus();
            if(Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "ConnectivityChangeMessage received on TermsScreenController");
            }
            if(ns.isConnected() && termsScreen != null)
                reloadWebview();
        }
    }

    private void reloadWebview() {

        termsScreen.reloadWebview();
    }
}
