/*
 * Supplies the Android-specific pieces for the video media type: the default local folder, preview
 * fragments, thumbnail views for each screen layout, and the MediaStore video content and
 * thumbnail URIs and columns. When an item is indexed, fillItemWithMetadata stamps a creation date
 * from the file, then uses getItemIdForMediaProvider to find the item's MediaStore id and read its
 * duration. Every view factory that takes a Screen casts it to Activity, so callers must pass an
 * Activity or get a ClassCastException.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionVideoItemPreviewFragment;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.mediatype.picture.VideoMosaicThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.video.VideoMediaTypePlugin;
import com.gallavio.client.source.EmptyCallback;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.TimeZone;

/**
 * Video media type plugin
 */
public class AndroidVideoMediaTypePlugin extends VideoMediaTypePlugin {

    @Override
    public File getLocalDefaultDirectory() {
        // Resolves to the shared Movies folder under the primary external storage root.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
    }

    @Override
    public Object createItemPreviewFragment(Tuple trackInfo) {
        return new VideoSourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionVideoItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        return new VideoMosaicThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        return new VideoOperationThumbnailView((Activity)screen);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        // Label views reuse the grid thumbnail but with marks turned off.
        return new VideoThumbnailView((Activity)screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        return new VideoLabelCoverThumbnailView((Activity)screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        return new VideoThumbnailView((Activity)screen);
    }

    @Override
    public Object getMediaProviderUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Object getThumbnailsProviderUri() {
        return MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getThumbnailsProviderDataColumn() {
        return MediaStore.Video.Thumbnails.DATA;
    }

    @Override
    public String getThumbnailsProviderItemIdColumn() {
        return MediaStore.Video.Thumbnails.VIDEO_ID;
    }

    /**
     * The crop flag is not passed on; only the path, target size and info reach the video
     * thumbnail call.
     */
    @Override
    public boolean createThumbnail(MediaUtils mediaUtils, String canonicalPath, int width, int height,
            boolean crop, ThumbnailCreationInfo info) {
        return mediaUtils.createVideoThumbnail(canonicalPath, width, height, info);
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isToCreate,
            boolean isToUpdate, ThumbnailsFactory thumbnailsFactory) {

        // The creation date is only written when the item is first created, so updates keep the
        // stored date.
        if (isToCreate) {
            long sourceDate = file.lastModified();

            TimeZone timezone = TimeZone.getDefault();
            // The offset is taken at the file's own timestamp, so daylight saving at that moment
            // applies; for example, a zone two hours ahead adds 7200000 ms to the lastModified
            // value.
            int offset = timezone.getOffset(sourceDate);
            sourceDate = sourceDate + offset;

            item.setField(item.getColIndexOrThrow("creation_date"), sourceDate);
        }
        // Look up the MediaStore id of the item from its path
        long mediaStoreItemId = getItemIdForMediaProvider(item);
        // A result of -1 means the path was not found in MediaStore, and the duration field is
        // then left untouched.
        if (mediaStoreItemId != -1) {
            MediaUtils utils = PlatformFactory.createMediaUtils();
            long duration = utils.getVideoDuration(mediaStoreItemId);
            item.setField(item.getColIndexOrThrow("duration"), duration);
        }
        // No work is needed after the metadata is committed, so an empty callback is returned.
        return new EmptyCallback();
    }

    private long getItemIdForMediaProvider(Tuple item) {
        String itemPath = item.getStringField(item.getColIndexOrThrow("item_path"));
        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        // The lookup uses the video content URI from getMediaProviderUri, and the cast works
        // because that method returns a Uri.
        Uri uri = (Uri)getMediaProviderUri();
        AndroidMediaUtils utils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        return utils.getMediaItemIdFromProvider(uri, itemPath);
    }


    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object context) {
        // The context argument must be an Android Context for this cast to succeed.
        return new VideoMediaTypeContentResolver(controller, (Context)context);
    }

    @Override
    public int getChromeCastMediaType() {
        return 1;
    }
}
