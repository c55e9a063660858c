/*
 * Music source plugin: it sets the music id and label, the audio media type, list layout and
 * playback through the background music item player. It also supplies the widgets for the
 * detailed, selective-upload and artists screens. Right after the base init, init marks the source
 * setup as completed, so music needs no separate setup step.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.ArtistFullView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MusicMetadata;
import com.gallavio.client.source.order.LastModificationDateOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.storage.Table;

import java.util.Vector;

/**
 * Music source (audio tracks). Its items are played by the embedded player of the background
 * music service.
 */
public class MusicSourcePlugin extends MediaSourcePlugin {

    public MusicSourcePlugin() {
        super(RefreshablePluginManager.MUSIC_ID, "music");
    }

    @Override
    public void init(Controller controller) {
        super.init(controller);

        // No separate setup step for music
        getConfig().sourceSetupCompleted();
    }

    @Override
    public Vector<String> getSapiMediaTypes() {
        // A new vector is built on every call, so a caller's changes never reach later callers.
        Vector<String> mediaTypes = new Vector<>();
        mediaTypes.add("audio");
        return mediaTypes;
    }

    @Override
    public Widget createSourceDetailedWidget() {
        return new MusicFullView();
    }

    @Override
    public Widget createSourceSelectiveUploadWidget() {
        return new MusicSelectiveUploadView();
    }

    @Override
    protected ItemPlayer createItemPlayer() {
        return new BackgroundMusicItemPlayer(controller, this);
    }

    @Override
    public Widget createArtistsWidget() {
        return new ArtistFullView();
    }

    @Override
    public MediaOrderedView createDetailedMediaOrderedView(Table items) {
        return new LastModificationDateOrderedView(items, this, controller);
    }

    @Override
    protected long getMaxItemSize() {
        // The item size limit comes from the customization, not from a music-specific value.
        return customization.getMaxAllowedFileSizeForItems();
    }

    @Override
    public String getDefaultStoreToDirectory() {
        // The default download directory is the local directory of the audio media type, passed
        // through the inherited checkDirectory.
        return checkDirectory(MediaTypePluginManager.getMediaTypePlugin("audio").getLocalDefaultDirectory());
    }

    @Override
    protected MediaMetadata createMediaMetadata() {
        return new MusicMetadata();
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutTypeDefault() {
        return ThumbnailsGridView.LayoutType.List;
    }

    @Override
    public String getLabelType() {
        return "music";
    }

    /**
     * Music is playable and castable, but it is shared without previews and has no face support.
     */
    @Override
    public boolean isSourcePlayable() {
        return true;
    }

    @Override
    public boolean supportPreviewsWhenSharingItems() {
        return false;
    }

    @Override
    public boolean supportsItemCast() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return false;
    }
}
