package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.StringUtil;

/**
 * Binds items that live on the server (collection items) to thumbnail views: their metadata and
 * the bitmaps downloaded from their thumbnail urls. Called off the UI thread; a result whose bind
 * token is no longer valid is dropped.
 */
public class AndroidThumbnailViewRemoteBinder {

    public static void bindMetadataItem(AndroidThumbnailView thumbnailView, ThumbnailView.BindToken bindToken,
                                        MetadataItem metadataItem) {
        if (metadataItem == null || (bindToken != null && !bindToken.isValid())) {
            return;
        }
        thumbnailView.setItemMetadata(metadataItem, bindToken);
    }

    /**
     * The small thumbnail is shown first; the big one is downloaded only when the small one does
     * not fill the view (or there is no small one).
     */
    public static void bindBitmaps(AndroidThumbnailView thumbnailView, ThumbnailView.BindToken bindToken,
                                   String smallThumbnailUrl, String bigThumbnailUrl) {
        Bitmap small = null;
        if (!StringUtil.isNullOrEmpty(smallThumbnailUrl) && isValid(bindToken)) {
            small = getBitmap(smallThumbnailUrl);
            if (small != null) {
                thumbnailView.setThumbnailBitmap(small, bindToken);
            }
        }
        if ((small == null || !thumbnailView.isThumbnailBigEnough(small))
                && !StringUtil.isNullOrEmpty(bigThumbnailUrl) && isValid(bindToken)) {
            Bitmap big = getBitmap(bigThumbnailUrl);
            if (big != null) {
                thumbnailView.setThumbnailBitmap(big, bindToken);
            }
        }
    }

    /**
     * Downloads and decodes the image at url. Null when it cannot be downloaded or decoded.
     */
    public static Bitmap getBitmap(String url) {
        return BitmapUtils.getBitmap(url);
    }

    private static boolean isValid(ThumbnailView.BindToken bindToken) {
        return bindToken == null || bindToken.isValid();
    }
}
