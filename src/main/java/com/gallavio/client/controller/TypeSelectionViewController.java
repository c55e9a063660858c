/*
 * Builds the category suggestions shown for a source plugin: favorite, optionally shared and
 * video, then one entry per extensions filter. Each list item holds a localized title, an icon id
 * and a Runnable. When run, the Runnable opens the source-filtered view screen through the
 * singleton controller with the source id and one key describing the filter. Subclasses supply
 * only the icon mapping for the fixed types.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TypeSelectionViewController {


    /**
     * These type names serve as keys for both the localization lookup under TYPE_PREFIX and
     * getIconId; VIDEO_TYPE is also sent as the "_mediaType" value.
     */
    protected static final String FAVORITE_TYPE = "favorite";
    protected static final String SHARED_TYPE = "shared";
    protected static final String VIDEO_TYPE = "video";
    private static final String TYPE_PREFIX = "search_suggestion_type";

    /**
     * Creates the list of categories filters with their titles and icons.
     * Include a favorite, shared and video filter based on source plugin
     * and the list of extensions filters for that source.
     */
    public List<ListItem> getGraphicListItems(final SourcePlugin sourcePlugin) {
        // A null plugin yields an empty list rather than null.
        List<ListItem> listItems = new ArrayList<ListItem>();
        if (sourcePlugin == null) {
            return listItems;
        }

        // The order is fixed: favorite always first, then shared unless the plugin is the music
        // source, video only for the gallery source, and the extension filters last.
        listItems.add(getFavoriteSearchSuggestion(sourcePlugin));

        // source 512 has no shared filter
        if (sourcePlugin.getId() != RefreshablePluginManager.MUSIC_ID) {
            listItems.add(getSharedSearchSuggestion(sourcePlugin));
        }

        // only source 2048 gets the video filter
        if (sourcePlugin.getId() == RefreshablePluginManager.GALLERY_ID) {
            listItems.add(getVideoSearchSuggestion(sourcePlugin));
        }

        listItems.addAll(getFileTypesSearchSuggestions(sourcePlugin));
        return listItems;

    }

    private Collection<ListItem> getFileTypesSearchSuggestions(final SourcePlugin sourcePlugin) {
        List<ListItem> listItem = new ArrayList<ListItem>();
        // One item per filter, in the order the plugin returns them. The title and icon come from
        // the filter itself, not from getIconId.
        for (final ExtensionsFilter f: sourcePlugin.getExtensionsFilters()) {
            ListItem item = new ListItem(f.getVisibleName(), f.getIconId());
            item.setAction(new Runnable() {
                public void run() {
                    HashMap<String, Object> params;
                    params = new HashMap<String, Object>();
                    // The id is read when the action runs, not when the item is built.
                    int id = sourcePlugin.getId();
                    params.put("_sourceId", id);
                    // Passes the filter object itself, so the target screen receives the whole
                    // ExtensionsFilter rather than its name.
                    params.put("_extensions", f);
                    Controller.getInstance().getDisplayManager()
                            .showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);
                }
            });
            listItem.add(item);
        }
        return listItem;
    }

    private ListItem getVideoSearchSuggestion(final SourcePlugin sourcePlugin) {
        // The title is resolved by the localization helper from TYPE_PREFIX combined with the type
        // name.
        String title = Controller.getInstance().getLocalization()
                .getLanguageWithMediaType(TYPE_PREFIX, VIDEO_TYPE);
        int iconId = getIconId(VIDEO_TYPE);
        ListItem listItem = new ListItem(title, iconId);
        listItem.setAction(new Runnable() {
            public void run() {
                int id = sourcePlugin.getId();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", id);
                // The video entry passes a media type instead of a boolean flag, unlike the
                // favorite and shared entries.
                params.put("_mediaType", VIDEO_TYPE);
                Controller.getInstance().getDisplayManager()
                        .showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);
            }
        });

        return listItem;
    }

    private ListItem getFavoriteSearchSuggestion(final SourcePlugin sourcePlugin) {
        String title = Controller.getInstance().getLocalization()
                .getLanguageWithMediaType(TYPE_PREFIX, FAVORITE_TYPE);
        int iconId = getIconId(FAVORITE_TYPE);
        ListItem listItem = new ListItem(title, iconId);
        listItem.setAction(new Runnable() {
            public void run() {
                int id = sourcePlugin.getId();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", id);
                // The favorite entry is identified by "_favorite" set to true next to the source
                // id.
                params.put("_favorite", true);
                Controller.getInstance().getDisplayManager()
                        .showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);
            }
        });

        return listItem;
    }

    private ListItem getSharedSearchSuggestion(final SourcePlugin sourcePlugin) {
        String title = Controller.getInstance().getLocalization()
                .getLanguageWithMediaType(TYPE_PREFIX, SHARED_TYPE);
        int iconId = getIconId(SHARED_TYPE);
        ListItem listItem = new ListItem(title, iconId);
        listItem.setAction(new Runnable() {
            public void run() {
                int id = sourcePlugin.getId();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("_sourceId", id);
                // The shared entry is identified by "_shared" set to true next to the source id.
                params.put("_shared", true);
                Controller.getInstance().getDisplayManager()
                        .showScreen(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, params);
            }
        });

        return listItem;
    }


    /**
     * Returns the icon id used for the given suggestion type.
     */
    protected abstract int getIconId(final String extension);
}
