/*
 * Thumbnail cell for a device folder, showing the folder name and how many rows in the
 * controller's data table share that folder name. setItemMetadata runs the count query on the
 * calling thread, then posts the text update to the UI thread. If the bind token has become
 * invalid by the time that update runs, the labels are hidden instead. buildView must run before
 * any update, because that is where the two TextViews are looked up. The cell has no provider
 * thumbnail, so the bitmap lookup always returns null.
 */
package com.gallavio.android.mediatype;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class NativeFolderThumbnailView extends MediaThumbnailView {

    private static final String TAG_LOG = "NativeFolderThumbnailView";
    /**
     * The count column is read at index 2, after the two projected columns _id and media_type.
     */
    private static final int COUNT_COLUMN_INDEX = 2;

    private AndroidChronologicalSelectiveUploadViewController mController;
    private TextView mFolderName;
    private TextView mFilesCounter;

    public NativeFolderThumbnailView(Activity activity, AndroidChronologicalSelectiveUploadViewController controller) {
        super(activity);
        mController = controller;
    }

    @Override
    public void setItemMetadata(MetadataItem metadata, ThumbnailView.BindToken token) {
        super.setItemMetadata(metadata, token);
        String folderName = metadata.getNativeFolderName();
        // The count query runs on whichever thread calls setItemMetadata; only the view change is
        // posted to the UI thread.
        String filesCount = getFilesInFolderCount(folderName);
        updateOnUiThread(folderName, filesCount, token);
    }

    private String getFilesInFolderCount(String nativeFolderName) {
        return String.valueOf(countItemsByStringColumn(
                nativeFolderName,
                "native_folder_name",
                mController.getDataTable()));
    }

    @Override
    protected ImageView buildView(Activity context) {
        ImageView imageView = super.buildView(context);
        // thumbContainer is expected to be filled in by super.buildView, so the super call must
        // come first.
        mFolderName = (TextView) thumbContainer.findViewById(R.id.native_folder_name);
        mFilesCounter = (TextView) thumbContainer.findViewById(R.id.native_folder_files_counter);
        return imageView;
    }

    private void updateOnUiThread(String folderName, String filesCount, ThumbnailView.BindToken token) {
        runOnUiThread(() -> {
            // A null token is treated as still valid, so the labels are shown.
            if (token != null && !token.isValid()) {
                Log.error(TAG_LOG, () -> "native folder item is invalid, going to hide placeholder");
                hideView();
                return;
            }

            mFolderName.setText(folderName);
            mFilesCounter.setText(filesCount);
            mFolderName.setVisibility(View.VISIBLE);
            mFilesCounter.setVisibility(View.VISIBLE);
        });
    }

    private void hideView() {
        mFolderName.setVisibility(View.GONE);
        mFilesCounter.setVisibility(View.GONE);
    }

    /**
     * <p> Perform a count(columnName) query
     * </p>
     * @param value the value the column must match
     * @param columnName the column name we want to count
     * @param table the table to query
     * @return the resulting count
     */
    private long countItemsByStringColumn(String value, String columnName, Table table) {
        long nrItems = 0;

        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();

            // fill projection
            String[] projection = { "_id", "media_type" };
            filter.setProjection(projection);

            // set the projection map
            Map<String, String> projectionMap = new HashMap<String, String>();
            projectionMap.put("_id", "id AS _id");
            projectionMap.put("media_type", "media_type");
            filter.setProjectionMap(projectionMap);

            // Rows are narrowed to those whose column matches value, then grouped by that same
            // column. The single group's COUNT is then the number of items in the folder: a folder
            // with 12 matching rows gives one row whose count column holds 12.
            filter.addValueFilter(
                    table.getColIndexOrThrow(columnName),
                    false, 6, value);

            // Group by the given colum name:
            filter.setGroupByColumn(columnName);

            filter.setCountColumn("count", "COUNT(" + columnName + ")");
            qr = table.query(filter);

            // The cast assumes the table returns a CursorQueryResult. With no rows, or after an
            // IOException, nrItems stays 0, so the label shows "0".
            if (qr != null && qr.hasMoreElements()) {
                CursorQueryResult cursorQr = (CursorQueryResult) qr;
                Cursor cursor = cursorQr.getCursor();
                if (cursor.moveToFirst()) {
                    nrItems = cursor.getLong(COUNT_COLUMN_INDEX);
                }
            }
        } catch (IOException ioe) {
            Log.error(() -> ioe.getMessage());
        } finally {
            // The query result is closed in finally, so it is released on both the success path
            // and the IOException path.
            if (qr != null) {
                qr.close();
            }
        }
        return nrItems;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_native_folder_thumbnail;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.native_folder_cover_thumbnail;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long thumbnailId) {
        // Folder cells have no provider bitmap, so this always returns null.
        return null;
    }
}
