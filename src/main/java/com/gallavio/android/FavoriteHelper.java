/*
 * Toggles an item's favorite flag and keeps the menu showing the matching action. A caller gets
 * the "mark" and "remove" menu items, either for the scrolling fragment or for the plain menu, and
 * flips their visibility together on the UI thread. markItemAsFavoriteIfNeeded acts only when the
 * requested state differs from the stored one. It first reports the change to the monitor on the
 * caller's thread. A background thread then writes the flag and a dirty marker to the metadata
 * table and, if the item has a server id, schedules a network task to save the flag remotely.
 */
package com.gallavio.android;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.SaveMetadataTask;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;

import java.util.HashMap;

public class FavoriteHelper {

    public static final int POST_TO_SERVER_DELAY_MS = 3000;
    /**
     * These are localization keys. The localized text, not the key, becomes the ACTION parameter
     * of the FAVORITE monitor event.
     */
    private static final String FAVORITE_SET = "monitor_tag_generic_actions_favorite_set";
    private static final String FAVORITE_UNSET = "monitor_tag_generic_actions_favorite_unset";

    private FavoriteHelper() {
    }

    /**
     * The scroll fragment has its own menu ids, so both getters choose the id set by
     * isScrollFragment. findItem returns null when the menu lacks that id.
     */
    public static MenuItem getFavoriteMenuItem(Menu menu, boolean isScrollFragment) {
        // Retrieve the item "Mark favourite"
        return isScrollFragment ? menu.findItem(R.id.menuid_fragment_mark_favorite) : menu.findItem(
                R.id.menuid_favorites);
    }

    public static MenuItem getNonFavoriteMenuItem(Menu menu, boolean isScrollFragment) {
        // Retrieve the item "Remove favourite"
        return isScrollFragment ? menu.findItem(R.id.menuid_fragment_mark_non_favorite) : menu.findItem(
                R.id.menuid_non_favorites);
    }

    public static void setFavoriteMenuItemsVisibility(Activity activity, final boolean isFavorite, final MenuItem itemToSetVisibilityOfIfIsFavorite, final MenuItem itemToSetVisibilityOfIfIsNonFavorite) {
        // A null activity or a null item skips the whole update; otherwise exactly one of the two
        // items ends up visible.
        if (activity != null && itemToSetVisibilityOfIfIsFavorite != null && itemToSetVisibilityOfIfIsNonFavorite != null) {
            // Menu items are view state, so the change is posted to the UI thread rather than run
            // on the calling thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    itemToSetVisibilityOfIfIsFavorite.setVisible(isFavorite);
                    itemToSetVisibilityOfIfIsNonFavorite.setVisible(!isFavorite);
                }
            });
        }
    }

    public static void markItemAsFavoriteIfNeeded(final long itemId, RefreshablePlugin refreshablePlugin, boolean isItemMarkedAsFavorite) {
        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
        boolean isCurrentItemMarkedAsFavorite = MediaMetadataUtils.isFavorite(tuple);
        // Asking for the state already stored does nothing, so repeated taps send no duplicate
        // monitor event, local write or server task.
        if (isItemMarkedAsFavorite == isCurrentItemMarkedAsFavorite) {
            return;
        }

        reportFavoriteToMonitor(isItemMarkedAsFavorite);

        updateItemFavoriteMarker(itemId, refreshablePlugin, isItemMarkedAsFavorite);
    }

    private static void reportFavoriteToMonitor(boolean isItemMarkedAsFavorite) {
        HashMap<String, String> parameters = new HashMap<>();
        String actionKey = isItemMarkedAsFavorite ? FAVORITE_SET : FAVORITE_UNSET;
        parameters.put(MonitorReporterUtils.Extra.ACTION.toString(), Controller.getInstance().getLocalization().getLanguage(actionKey));
        Controller.getInstance().getDisplayManager().reportToMonitor(MonitorReporterUtils.Event.FAVORITE.toString(), parameters);
    }

    /**
     * The table write and the server lookup run on a new thread, so this returns at once; a caller
     * reading the table right after may still see the old flag.
     */
    private static void updateItemFavoriteMarker(final long itemId, final RefreshablePlugin refreshablePlugin, final boolean isItemMarkedAsFavorite) {
        Thread updateItemInBackground = new Thread(new Runnable() {
            @Override
            public void run() {
                Table metadataTable = refreshablePlugin.getMetadataTable();

                updateLocalItemMetadata(itemId, metadataTable, isItemMarkedAsFavorite);

                // The tuple is read again after the write. With no row, or no guid for this local
                // id, only the local change is made and nothing is sent to the server.
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
                if (tuple != null) {
                    String guid = MediaMetadataUtils.getGuidFromLuid(itemId, metadataTable);
                    if (guid != null) {
                        String type = MediaMetadataUtils.getMediaMetadataType(tuple);
                        setFavoriteOnServer(guid, type, isItemMarkedAsFavorite);
                    }
                }
            }
        });

        updateItemInBackground.start();
    }

    private static void updateLocalItemMetadata(long itemId, Table metadataTable, boolean isItemMarkedAsFavorite) {
        // The table stores the flag as a long, 1 for true and 0 for false. dirty is set to 1 on
        // every change, whichever way the flag goes.
        long isFavouriteLong = isItemMarkedAsFavorite ? 1 : 0;

        Tuple tuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
        MediaMetadataUtils.updateItemValue(tuple, "favorite", isFavouriteLong, metadataTable);
        MediaMetadataUtils.updateItemValue(tuple, "dirty", 1L, metadataTable);
    }

    private static void setFavoriteOnServer(String guid, String type, boolean isItemMarkedAsFavorite) {
        // The task carries only the FAVORITE field for this guid and type, and it is handed to the
        // shared network executor with the priority arguments shown.
        SaveMetadataTask task = SaveMetadataTask
                .forItem(guid, type)
                .withField(SaveMetadataTask.Field.FAVORITE, isItemMarkedAsFavorite);

        Controller.getInstance().getNetworkTaskExecutor().scheduleTaskWithPriority(task,
                20, 13);
    }

}
