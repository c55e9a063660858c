package com.gallavio.android.mediatype.file;

import android.app.Activity;

/**
 * The file thumbnail of a transfer row; the row gives it the file name.
 */
public class FileOperationThumbnailView extends FileRowThumbnailView {

    public FileOperationThumbnailView(Activity activity) {
        super(activity);
        // Operation thumbnails never show marks.
        setMarksEnabled(false);
    }
}
