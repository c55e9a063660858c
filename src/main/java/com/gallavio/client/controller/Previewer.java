/*
 * Opens the item preview screen for one plugin's query results, then tells the main screen
 * controller, if there is one, that a child screen is shown. Any exception is logged and not
 * thrown again, so callers never see a failure here.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;

/**
 * Opens the preview screen of the items of a plugin
 */
public class Previewer {
    /**
     * View-source codes are passed through unchanged to showOpenItemScreen as viewSource.
     */
    public static final int VIEW_SOURCE_OTHERS = -1;
    public static final int VIEW_SOURCE_SOURCE_SCREEN = 1;
    public static final int VIEW_SOURCE_FILTERED_BY_LABEL = 2;
    public static final int VIEW_SOURCE_FILTERED_BY_FOLDER = 3;
    public static final int VIEW_SOURCE_FAMILY_HUB_CREEN = 4;

    private static final String TAG_LOG = Previewer.class.getSimpleName();
    
    private Controller controller;
    
    private RefreshablePlugin refreshablePlugin;

    private DisplayManager displayManager;
    
    public Previewer(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
        // The display manager is read once here, so later changes on the controller do not reach
        // this previewer.
        this.displayManager = controller.getDisplayManager();
    }

    public void open(QueryResultProvider resultProvider, int viewSource, Widget widget) {
        try {
            displayManager.showOpenItemScreen(refreshablePlugin, resultProvider, viewSource, widget);
            MainScreenController mainScreenContr = controller.getMainScreenController();
            if (mainScreenContr != null) {
                mainScreenContr.setChildShown();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show open item screen", e);
        }
    }
}
