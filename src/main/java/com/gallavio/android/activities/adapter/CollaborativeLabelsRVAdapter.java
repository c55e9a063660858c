package com.gallavio.android.activities.adapter;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.ui.Screen;

/**
 * The shared albums: the albums the user shared and the ones shared with the user (joined), as
 * album cards. They are labels of the labels source plugin (2048), like the ones of
 * CollaborativeLabelsViewController, and can always be shared.
 */
public class CollaborativeLabelsRVAdapter extends DetailedAlbumRVAdapter {

    private static final int LABELS_SOURCE_PLUGIN_ID = 2048;

    public CollaborativeLabelsRVAdapter(Screen containerScreen, LabelsViewController labelsViewController) {
        super(containerScreen, labelsViewController,
                Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(LABELS_SOURCE_PLUGIN_ID),
                true);
    }
}
