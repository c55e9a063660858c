/*
 * Describes the picture media type to the media type framework. It gives its names, tag and
 * extensions, the Pictures folder as its default directory, its preview fragments, a thumbnail
 * view per screen, the MediaStore image and thumbnail tables, and a content resolver that finds
 * moved pictures by name and size. Thumbnails are made by resizing the file through MediaUtils.
 * fillItemWithMetadata reads the EXIF once and uses it for the creation date of new items, the
 * orientation and the aspect ratio. Each step is skipped when the EXIF cannot be read or the item
 * lacks the column.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.SourceHolderFragment;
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
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Picture media type plugin
 */
public class AndroidPictureMediaTypePlugin extends MediaTypePlugin {

    /**
     * The tag under which EXIF read failures are logged.
     */
    private static final String TAG_LOG = "AndroidPictureMediaTypePlugin";

    public static final String MEDIA_TYPE = "picture";
    public static final String MEDIA_TYPE_MULTIPLE = "pictures";

    /**
     * The extensions this type claims, all in lower case.
     */
    private static final String[] FILE_EXTENSIONS = {
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff"
    };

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
        return MediaTypePluginManager.PICTURES_TAG;
    }

    @Override
    public String[] getFileExtensions() {
        return FILE_EXTENSIONS;
    }

    /**
     * The public shared Pictures directory on external storage.
     */
    @Override
    public File getLocalDefaultDirectory() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
    }

    @Override
    public Object createItemPreviewFragment(Tuple trackInfo) {
        return new SourceHolderFragment();
    }

    @Override
    public Object createCollectionItemPreviewFragment() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createMosaicThumbnailViewFromScreen(Screen screen) {
        // The screen must be an Activity, as for the other media types.
        return new PictureMosaicThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createGridThumbnailViewFromScreen(Screen screen) {
        // The grid and list use the plain view, so their cells keep their own measuring, unlike
        // the mosaic view, which takes the height of its cell.
        return new PictureThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createListThumbnailViewFromScreen(Screen screen) {
        return new PictureThumbnailView((Activity) screen);
    }

    @Override
    public ThumbnailView createOperationsThumbnailViewFromScreen(Screen screen) {
        // Operations get a fresh view with marks turned off on the instance, instead of a subclass
        // as for files.
        PictureThumbnailView view = new PictureThumbnailView((Activity) screen);
        // Operation thumbnails never show marks.
        view.setMarksEnabled(false);
        return view;
    }

    @Override
    public ThumbnailView createLabelThumbnailViewFromScreen(Screen screen) {
        return new PictureThumbnailView((Activity) screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createCoverThumbnailViewFromScreen(Screen screen) {
        // A cover uses the mosaic view, so it fills the cover area, and it shows no marks.
        return new PictureMosaicThumbnailView((Activity) screen).withMarksDisabled();
    }

    @Override
    public ThumbnailView createFamilyThumbnailViewFromScreen(Screen screen) {
        return new PictureThumbnailView((Activity) screen);
    }

    @Override
    public Object getMediaProviderUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Object getThumbnailsProviderUri() {
        // The thumbnail table's DATA column holds the thumbnail file path, and IMAGE_ID links each
        // row back to its picture in the images table.
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getThumbnailsProviderDataColumn() {
        return MediaStore.Images.Thumbnails.DATA;
    }

    @Override
    public String getThumbnailsProviderItemIdColumn() {
        return MediaStore.Images.Thumbnails.IMAGE_ID;
    }

    @Override
    public boolean createThumbnail(MediaUtils mediaUtils, String canonicalPath, int width, int height,
            boolean crop, ThumbnailCreationInfo info) {
        // The result of the resize is returned as is, so a failed resize reports false.
        return mediaUtils.resizeImage(canonicalPath, width, height, info);
    }

    /**
     * New items get their creation date from the EXIF date the picture was taken, or from the
     * file date when the picture has none. Like videos, the date is local wall-clock time in
     * milliseconds.
     */
    @Override
    public LocalItemMetadataFiller.MetadataCommittedCallback fillItemWithMetadata(Tuple item, File file, boolean isToCreate,
            boolean isToUpdate, ThumbnailsFactory thumbnailsFactory) {
        // If the EXIF cannot be read, the failure is only logged: exif stays null, the creation
        // date falls back to the file date, and orientation and aspect ratio are left unset.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot read exif of " + file.getAbsolutePath(), e);
        }
        if (isToCreate) {
            // -1 marks "no date yet" and sends the code to the file date below.
            long sourceDate = -1;
            String exifDate = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) : null;
            if (exifDate != null) {
                // EXIF writes dates as "yyyy:MM:dd HH:mm:ss", with colons in the date part as
                // well. Locale.US keeps the digits ASCII whatever the device language.
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                // The exif date is already wall-clock time, so it is read as UTC to keep it as is.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    sourceDate = format.parse(exifDate).getTime();
                } catch (ParseException e) {
                    // An unparsable EXIF date falls back to the file date rather than failing the
                    // item.
                    sourceDate = -1;
                }
            }
            if (sourceDate == -1) {
                // Same conversion as for files: UTC plus the current zone offset, so 10:00 UTC at
                // UTC+2 is stored as 12:00, matching how the EXIF time is stored.
                sourceDate = file.lastModified();
                sourceDate = sourceDate + TimeZone.getDefault().getOffset(sourceDate);
            }
            // Only new items get the date, so an update keeps the stored creation date.
            item.setField(item.getColIndexOrThrow("creation_date"), sourceDate);
        }
        if (exif != null && item.containsColumn("exif_orientation")) {
            // A missing tag counts as ORIENTATION_NORMAL. The EXIF number is stored as a string
            // such as "6".
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            item.setField(item.getColIndexOrThrow("exif_orientation"), String.valueOf(orientation));
        }
        // The gallery's mosaic reads the aspect ratio of the picture's EXIF size; without one it stays unset.
        long aspectRatio = exif == null ? 0 : ThumbnailCreationInfo.computeDatabaseAspectRatio(
                exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0), exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0),
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) > 4);
        // The orientation test above is true for EXIF values 5 to 8, where the picture is turned a
        // quarter turn so width and height swap. A missing width or height gives 0 here, and no
        // ratio is stored.
        if (aspectRatio > 0 && item.containsColumn("thumbnail_aspect_ratio")) {
            item.setField(item.getColIndexOrThrow("thumbnail_aspect_ratio"), aspectRatio);
        }
        // Nothing needs to run after commit.
        return new EmptyCallback();
    }

    @Override
    public MediaTypeContentResolver createMediaTypeContentResolver(Controller controller, Object context) {
        // The context argument must be an Android Context.
        return new PictureMediaTypeContentResolver(controller, (Context) context);
    }

    @Override
    public boolean getUseFullSizeItemInPreviewScreen() {
        // Pictures are previewed at full size, can be zoomed, and have both a thumbnail and a
        // preview.
        return true;
    }

    @Override
    public boolean isItemZoomableInPreviewScreen() {
        return true;
    }

    @Override
    public boolean supportsThumbnailAndPreview() {
        return true;
    }

    @Override
    public int getChromeCastMediaType() {
        return 4;
    }
}
