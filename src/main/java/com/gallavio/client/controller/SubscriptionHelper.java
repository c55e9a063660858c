/*
 * Decides where buying or changing a plan leads, based on the customization. It goes to the
 * external upgrade url when the customization enables one, and otherwise to the choose
 * subscription screen through the display manager. The no-argument constructor takes both
 * collaborators from the Controller singleton, so that instance must be ready first.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.functional.Optional;

/**
 * Where the user buys or changes a plan: the external upgrade page when the branding sets one,
 * otherwise the choose subscription screen.
 */
public class SubscriptionHelper {

    private final Customization customization;
    private final DisplayManager displayManager;

    public SubscriptionHelper() {
        this(Controller.getInstance().getCustomization(), Controller.getInstance().getDisplayManager());
    }

    public SubscriptionHelper(Customization customization, DisplayManager displayManager) {
        this.customization = customization;
        this.displayManager = displayManager;
    }

    public static SubscriptionHelper getNewInstance() {
        return new SubscriptionHelper();
    }

    public boolean isUpgradeLinkAvailable() {
        return customization.isExternalUpgradeLinkUrl();
    }

    public boolean isSubscriptionButtonAvailable() {
        return customization.isSubscriptionButtonAvailable();
    }

    public boolean isTerminateButtonAvailable() {
        return customization.isTerminateServiceButtonShown();
    }

    /**
     * The side menu entry shows when either the subscription button or the external upgrade link
     * is enabled.
     */
    public boolean isUpgradeEntryVisibleInSideMenu() {
        return isSubscriptionButtonAvailable() || isUpgradeLinkAvailable();
    }

    /**
     * Opens the external upgrade page over the given screen, or the choose subscription screen.
     */
    public void showSubscriptionScreen(Optional<Screen> screen) {
        if (isUpgradeLinkAvailable()) {
            String url = customization.getExternalUpgradeLinkUrl();
            // With a screen, the url loads in the in-app browser over that screen. Without one, it
            // is handed to the platform to open.
            if (screen.isPresent()) {
                displayManager.loadBrowser(screen.get(), url);
            } else {
                displayManager.nativeOpenUrl(url);
            }
        } else {
            displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        }
    }
}
