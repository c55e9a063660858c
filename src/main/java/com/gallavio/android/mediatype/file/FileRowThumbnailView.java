package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.jazz.androidsync.R;

/**
 * The thumbnail of a file: the icon of its file type, in the color of its type, and its name.
 */
public class FileRowThumbnailView extends MediaThumbnailView {

    public FileRowThumbnailView(Activity activity) {
        super(activity);
    }

    /**
     * Shows in imageView the icon and color of the type of the file named fileName.
     */
    public static void prepareImageView(String fileName, ImageView imageView, Resources resources, Activity activity) {
        String extension = fileName != null
                ? PlatformFactory.createMimeTypeMap().getFileExtensionFromFileName(fileName) : null;
        AndroidCustomization customization = AppInitializer.i(activity).getCustomization();
        imageView.setImageResource((Integer) customization.getFilePreviewIcon(extension).getContent());
        imageView.setBackgroundColor(ContextCompat.getColor(activity, customization.getFileThumbnailIconColor(extension)));
    }

    @Override
    public void setItemMetadata(final MetadataItem item, final ThumbnailView.BindToken token) {
        super.setItemMetadata(item, token);
        runOnUiThread(() -> {
            // A stale token means the view was reused for another item.
            if (token != null && !token.isValid()) {
                return;
            }
            setFileName(item.getName());
        });
    }

    public void setFileName(String fileName) {
        ImageView icon = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        if (icon != null) {
            prepareImageView(fileName, icon, getResources(), activity);
        }
        TextView name = (TextView) findViewById(R.id.filethumbnail_lblname);
        if (name != null) {
            name.setText(fileName);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwfilethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        // Files have no thumbnail image: the row's image view shows their type icon.
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.filethumbnail_fixedimgthumb;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long itemID) {
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // No placeholder: 0, which setThumbImageResource leaves unset (-1 is no resource and throws).
        return 0;
    }

    @Override
    protected void setThumbImageResource(int resource, ThumbnailView.BindToken bindToken) {
        // Setting 0 would clear the type icon setFileName shows in the same image view.
        if (resource != 0) {
            super.setThumbImageResource(resource, bindToken);
        }
    }
}
