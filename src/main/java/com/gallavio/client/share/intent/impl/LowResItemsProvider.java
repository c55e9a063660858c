/*
 * Supplies the low-resolution strategy for the shared download flow: pictures use their preview
 * file and videos a transcoded copy. Items of any other media type have no local path here, so
 * they always go to a downloader.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;

import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.TranscodedItemDownloader;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.List;

public class LowResItemsProvider extends BaseLocalItemsProvider {

    public LowResItemsProvider(
            List<Long> itemsId,
            RefreshablePlugin refreshablePlugin,
            Context context,
            MediaUtils mediaUtils
    ) {
        super(itemsId, refreshablePlugin, context, mediaUtils);
    }

    @Override
    protected String getLocalPath(Tuple columns) {
        // Only picture and video have a local low-res file; every other type returns null, which
        // the base class treats as absent.
        switch (MediaMetadataUtils.getMediaMetadataType(columns)) {
            case "picture": return MediaMetadataUtils.getItemPreviewPath(columns);
            case "video": return getTranscodedVideoPath(columns);
        }
        return null;
    }

    /**
     * The transcoded copy is looked for in the media type's default directory, under the item's
     * own file name.
     */
    private String getTranscodedVideoPath(Tuple columns) {
        // Spaces in the file name become "%20", e.g. "My Clip.mp4" becomes "My%20Clip.mp4". The
        // existence check uses that replaced path.
        return new File(
                MediaTypePluginManager.getLocalDefaultDirectory(columns).getAbsolutePath(),
                MediaMetadataUtils.getFilename(columns).replaceAll(" ", "%20")
        ).getPath();
    }

    @Override
    protected ItemDownloader getDownloaderFor(Tuple columns) {
        // Pictures fetch a preview and videos a transcoded file; any other type falls through to
        // the same transcoded downloader used for video.
        switch (MediaMetadataUtils.getMediaMetadataType(columns)) {
            case "picture": {
                return new ItemPreviewDownloader(
                        columns,
                        source().getMetadataTable(),
                        source().getTempDataDirectory(),
                        getTargetDirectory(columns).getPath(),
                        source()
                );
            }
            case "video": {
                return new TranscodedItemDownloader(
                        columns,
                        source().getMetadataTable(),
                        source().getTempDataDirectory(),
                        getTargetDirectory(columns).getPath(),
                        source()
                );
            }
        }
        // Reached for every media type other than picture and video.
        return new TranscodedItemDownloader(
                columns,
                source().getMetadataTable(),
                source().getTempDataDirectory(),
                getTargetDirectory(columns).getPath(),
                source()
        );
    }
}
