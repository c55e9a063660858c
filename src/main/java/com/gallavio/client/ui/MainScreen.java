package com.gallavio.client.ui;

import com.gallavio.client.ui.view.RefreshablePluginViewContainer;

/**
 * Main screen interface to be implemented appropriately by the platform.
 */
public interface MainScreen extends Screen, RefreshablePluginViewContainer {

    /**
     * Key for passing a widget id to the main screen.
     */
    String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";

    void setTitle(String title);

    void close();

    void reportSessionToMonitor();
    /**
     * Open the dialog that invite to rate the current application
     */
    void showInvitationToRate();

    /**
     * Return the value of the bottom bar position
     * @return the position of the bottom bar
     */
    int getBottomBarPosition();

    /**
     * Show the bottom nav bar or the custom drawer
     * according to the position settings
     *
     * @param position the new bottom bar position
     */
    void onBottomBarPositionChanged(int position);

    /**
     * The runnable is handed to the drawer; the screen decides when it runs.
     */
    void setDrawerIdleRunnable(Runnable runnable);
    void updateSideMenuBannerVisibility(boolean isVisible);
    void hideDrawer();
}
