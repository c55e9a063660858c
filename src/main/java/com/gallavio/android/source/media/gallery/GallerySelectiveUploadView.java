/*
 * Gallery selective-upload screen shown as a grid with two default columns. Its adapter is the
 * shared fulldataAdapter with a native-folder adapter appended, and that child can be switched on
 * or off. While it is on, select-all is hidden from the options menu. Cursors for the native
 * folder arrive through updateNativeFolderMetadata and are applied on the UI thread.
 */
package com.gallavio.android.source.media.gallery;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
import com.gallavio.android.activities.adapter.MediaMetadataRVAdapter;
import com.gallavio.android.activities.adapter.NativeFolderRVAdapter;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.jazz.androidsync.R;

public class GallerySelectiveUploadView extends AndroidSourceSelectiveUploadView {
	
    private static final int DEFAULT_SELECTION_UPLOAD_GRID_VIEW_COLUMN_COUNT = 2;

    private CursorRVAdapter mNativeFolderRVAdapter;

    public GallerySelectiveUploadView() {
		setRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
        setHasOptionsMenu(true);
	}

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.Grid;
    }

    @Override
    protected RecyclerView.Adapter createRVAdapter() {
        // The superclass adapter is built first, but the method returns fulldataAdapter with the
        // native-folder adapter added to it.
        super.createRVAdapter();
        mNativeFolderRVAdapter = createAdapter();
        ((MediaMetadataRVAdapter) mNativeFolderRVAdapter).setMetadataTable(getController().getDataTable());
        fulldataAdapter.addAdapter(mNativeFolderRVAdapter);
        return fulldataAdapter;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSelectAll = menu.findItem(R.id.menuid_multiselect_selectall);
        // Select-all is offered only while the native-folder adapter is inactive, and this is
        // checked each time the menu is prepared.
        itemSelectAll.setVisible(!isNativeFolderAdapterActive());
    }

    public void setNativeFolderAdapterActive(boolean active) {
        fulldataAdapter.setActive(mNativeFolderRVAdapter, active);
    }
    
	@NonNull
	private NativeFolderRVAdapter createAdapter() {
	    return new NativeFolderRVAdapter(getContainerActivity(), getController(),
	            MediaTypePluginManager.createThumbnailViewFactoryProvider((Screen) getContainerUiScreen()),
	            getController(), createMetadataSectionFactory(), true);
	}

    public void updateNativeFolderMetadata(Cursor cursor) {
        // Runs on the UI thread; if no adapter has been created yet, the cursor is dropped. A
        // different cursor replaces the current one, while the same cursor only triggers a full
        // refresh.
        runOnUIThread(() -> {
            if (mNativeFolderRVAdapter != null) {
                if (mNativeFolderRVAdapter.getCursor() != cursor) {
                    mNativeFolderRVAdapter.changeCursor(cursor);
                } else {
                    mNativeFolderRVAdapter.notifyDataSetChanged();
                }
            }
        });
	}

    public boolean isNativeFolderAdapterActive() {
        return fulldataAdapter.isActive(mNativeFolderRVAdapter);
    }

    @Override
    public boolean showTimeFrameBucket() {
        // Whether the time-frame bucket shows is left to the controller.
        return getController().shouldShowTimeFrameBucket();
    }

    @Override
    protected int getDefaultGridViewColumns() {
        return DEFAULT_SELECTION_UPLOAD_GRID_VIEW_COLUMN_COUNT;
    }
}
