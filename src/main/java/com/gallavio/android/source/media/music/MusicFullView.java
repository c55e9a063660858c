/*
 * Full-screen view of the music source: the constructor binds it to the music refreshable plugin,
 * and its controller is the Android music controller built with this view and the shared global
 * controller. Items are always laid out as list rows.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

public class MusicFullView extends AndroidChronologicalSourceView {

    public MusicFullView() {
        setRefreshablePlugin(RefreshablePluginManager.MUSIC_ID);
    }

    @Override
    protected FullSourceViewController createController() {
        return new AndroidMusicFullViewController(this, globalController);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Tracks are always shown as rows
        return ThumbnailsGridView.LayoutType.List;
    }
}
