package com.gallavio.photoedit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.util.Log;

/**
 * Bridge to the photo editor SDK. The editor is available only when the SDK's editor activity is
 * in the application; otherwise every call reports it as not available and does nothing.
 */
public class PhotoEditorHelper {

    private static final String TAG_LOG = "PhotoEditorHelper";

    private static final String EDITOR_ACTIVITY_CLASS_NAME =
            "ly.img.android.pesdk.ui.activity.PhotoEditorActivity";

    private static final int EDIT_IMAGE_REQUEST_CODE = SourceHolderFragment.EDIT_PICTURE_REQUEST_CODE;

    private static PhotoEditorHelper instance;

    private Boolean editorAvailable;

    public static synchronized PhotoEditorHelper getInstance() {
        if (instance == null) {
            instance = new PhotoEditorHelper();
        }
        return instance;
    }

    private PhotoEditorHelper() {
    }

    public void initIfAvailable(Context context) {
        if (isUsingPhotoEditingSDK(context)) {
            Log.info(TAG_LOG, "Photo editor available");
        } else {
            Log.info(TAG_LOG, "Photo editor not available");
        }
    }

    public boolean isUsingPhotoEditingSDK(Context context) {
        if (editorAvailable == null) {
            try {
                Class.forName(EDITOR_ACTIVITY_CLASS_NAME, false, context.getClassLoader());
                editorAvailable = true;
            } catch (ClassNotFoundException e) {
                editorAvailable = false;
            }
        }
        return editorAvailable;
    }

    /**
     * Opens the editor on the given picture; the result comes back to the fragment with
     * EDIT_IMAGE_REQUEST_CODE.
     */
    public void showEditorForImage(Uri uri, BasicFragment fragment, Context context) {
        if (!isUsingPhotoEditingSDK(context)) {
            Log.error(TAG_LOG, () -> "Cannot edit " + uri + ": photo editor not available");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClassName(context, EDITOR_ACTIVITY_CLASS_NAME);
        intent.setDataAndType(uri, "image/*");
        fragment.startActivityForResult(intent, EDIT_IMAGE_REQUEST_CODE);
    }

    /**
     * The path of the picture the editor saved, or null when there is none.
     */
    public String getPathOfNewImage(Intent data, Context context) {
        if (!isUsingPhotoEditingSDK(context) || data == null || data.getData() == null) {
            return null;
        }
        return data.getData().getPath();
    }
}
