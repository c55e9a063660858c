/*
 * Describes the generic file media type to the media type framework. It gives the type's names and
 * tag, the Downloads folder as its default directory, its preview fragments, and the thumbnail
 * view for each kind of screen. Files get no generated thumbnail, no media provider table, no
 * content resolver and no cover view, so those factory methods return false or null, and callers
 * have to accept that. The only metadata it fills is the creation date of new items.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.FileSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.EmptyCallback;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.TimeZone;

/**
 * File media type plugin: it takes every extension the other media types do not claim.
 */
public class AndroidFileMediaTypePlugin extends MediaTypePlugin {

    public static final String MEDIA_TYPE = "file";
    public static final String MEDIA_TYPE_MULTIPLE = "files";

    private final Context context;

    public AndroidFileMediaTypePlugin(Context context) {
        // The plugin keeps only the application context, so it holds no reference to the activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }

    @Override
    public String getMediaTypeMultiple() {
        return MEDIA_TYPE_MULTIPLE;
    }

    @Override
    public String getTag() {
        return MediaTypePluginManager.FILES_TAG;
    }

    /**
     * The ALL_EXTENSIONS array itself, so MediaTypePluginManager uses files as the fallback type.
     */
    @Override
    public String[] getFileExtensions() {
        return ALL_EXTENSIONS;
    }

    @Override
    public File getLocalDefaultDirectory() {
        // The public Download folder on external storage.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public Object createItemPreviewFragment(Tuple item) {
        return new FileSourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        // The mosaic, grid and list screens all use the same row view, so a file looks the same on
        // each of them. Each factory casts the screen to Activity and throws ClassCastException if
        // it is anything else.
        return new FileRowThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        return new FileRowThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new FileRowThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        // Transfer rows use the operation view, which turns marks off in its constructor.
        return new FileOperationThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        // Labels show the file row without state marks.
        return new FileRowThumbnailView((Activity) screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        // Files have no cover thumbnail view, so callers receive null and must handle it.
        return null;
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        // The family view is the same marks-free row as the label view.
        return new FileRowThumbnailView((Activity) screen).withMarksDisabled();
    }

    /**
     * Files are not in a media provider table of their own.
     */
    @Override
    public Object getMediaProviderUri() {
        return null;
    }

    @Override
    public boolean createThumbnail(MediaUtils mediaUtils, String canonicalPath, int width, int height,
            boolean crop, ThumbnailCreationInfo info) {
        // Files show the icon of their type, no thumbnail is made.
        return false;
    }

    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isToCreate,
            boolean isToUpdate, ThumbnailsFactory thumbnailsFactory) {
        // As for videos, only new items get a creation date: the file date in local wall-clock time.
        if (isToCreate) {
            // lastModified gives UTC milliseconds, or 0 when the file cannot be read.
            long sourceDate = file.lastModified();
            // Adding the zone offset turns UTC into wall-clock time read as UTC. For example, a
            // file changed at 10:00 UTC on a device at UTC+2 gets 10:00 plus 7,200,000 ms, which
            // is stored as 12:00.
            sourceDate = sourceDate + TimeZone.getDefault().getOffset(sourceDate);
            item.setField(item.getColIndexOrThrow("creation_date"), sourceDate);
        }
        // Nothing needs to run after the metadata is committed.
        return new EmptyCallback();
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object context) {
        // A moved file cannot be found again through a media provider.
        return null;
    }

    @Override
    public boolean getUseFullSizeItemInPreviewScreen() {
        // The preview screen neither loads a full-size file nor allows zooming, and
        // supportsThumbnailAndPreview reports false to match the missing thumbnail.
        return false;
    }

    @Override
    public boolean isItemZoomableInPreviewScreen() {
        return false;
    }

    @Override
    public boolean supportsThumbnailAndPreview() {
        return false;
    }

    @Override
    public int getChromeCastMediaType() {
        return 0;
    }
}
