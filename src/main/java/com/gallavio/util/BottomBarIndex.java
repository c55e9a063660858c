package com.gallavio.util;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * The entries of the bottom bar, in their position order, with the plugin each one shows.
 */
public enum BottomBarIndex {

    Highlights(-1, "bottom_bar_label_highlights", MainScreenController.WidgetId.HIGHLIGHT_WIDGET),
    Gallery(RefreshablePluginManager.GALLERY_ID, null, MainScreenController.WidgetId.GALLERY_WIDGET),
    Files(RefreshablePluginManager.FILES_ID, null, MainScreenController.WidgetId.DOCS_WIDGET),
    Music(RefreshablePluginManager.MUSIC_ID, null, MainScreenController.WidgetId.MUSIC_WIDGET),
    Family(RefreshablePluginManager.FAMILY_ID, null, MainScreenController.WidgetId.FAMILY_WIDGET);

    private final int pluginId;
    private final String titleKey;
    private final MainScreenController.WidgetId widgetId;

    BottomBarIndex(int pluginId, String titleKey, MainScreenController.WidgetId widgetId) {
        this.pluginId = pluginId;
        this.titleKey = titleKey;
        this.widgetId = widgetId;
    }

    public int getPluginId() {
        return pluginId;
    }

    /**
     * The localization key of the title, for the entries without a plugin.
     */
    public String getTitleKey() {
        return titleKey;
    }

    public MainScreenController.WidgetId getWidgetId() {
        return widgetId;
    }

    /**
     * The plugin id of the entry at position, or -1.
     */
    public static int getPluginIdByPosition(int position) {
        BottomBarIndex[] values = values();
        return position >= 0 && position < values.length ? values[position].pluginId : -1;
    }
}
