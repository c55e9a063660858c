/*
 * Drives the music selection screen used for selective upload, reusing the full music view
 * controller with the marks layer over thumbnails turned off. Selected ids are resolved in the
 * excluded-metadata table, imported page by page and measured for their largest size, while scan
 * state toggles the screen's progress bar.
 */
package com.gallavio.android.source.media.music;

import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MetadataItemsImporter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.Observable;

import java.util.List;
import java.util.Vector;

public class AndroidMusicSelectiveUploadViewController extends AndroidMusicFullViewController implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidMusicSelectiveUploadViewController.class.getSimpleName();

    public AndroidMusicSelectiveUploadViewController(MusicSelectiveUploadView view, Controller controller) {
        super(view, controller);
        setMarksLayerOverThumbnailsEnabled(false);
    }

    @Override
    public Observable<List<Long>> importSelectedItems() {
        MetadataItemsImporter importer = new MetadataItemsImporter(refreshablePlugin, controller);
        // Returns the importer's observable directly, with 200 as the page argument.
        return importer.importPaginated(getSelectedItemsIds(), 200);
    }

    @Override
    public long getSelectedItemsMaxSize() {
        // Looks up each selected id in getDataTable(), takes its size and keeps the largest,
        // blocking the calling thread until done. Example: sizes 3, 7 and 5 give 7; no selection
        // gives 0.
        long selectedItemsSize = Observable.fromIterable(getSelectedItemsIds())
                .map((id) -> MediaMetadataUtils.retrieveItemTuple(id, getDataTable()))
                .map(MediaMetadataUtils::getItemSize)
                .reduce(0L, Math::max)
                .blockingGet();
        return selectedItemsSize;
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    @Override
    public Vector getSelectedIllicitItemsIds() {
        return null;
    }

    @Override
    public Table getDataTable() {
        return refreshablePlugin.getExcludedMetadataTable();
    }

    @Override
    public void setScanningInProgress(boolean isScanning) {
        if (!isScanning) {
            // The data is reloaded only when a scan ends, and before the progress bar is hidden.
            notifyScanCompleted();
        }

        enableProgressBarVisibility(isScanning);
    }

    private void notifyScanCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }
        reloadDataSetAndUpdateView();
    }

    protected void enableProgressBarVisibility(boolean areProgressBarsVisible) {
        // Screens that are not a SelectiveUploadScreen get no progress-bar change.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) view.getContainerUiScreen()).setVisibilityOfProgressBar(areProgressBarsVisible);
        }
    }

    @Override
    protected String isItemSelectable(Long itemId) {
        Tuple item = getTupleForItemId(itemId);

        // When the item's tuple is found, the size-limit message decides; only a missing tuple
        // falls back to the superclass.
        if (item != null) {
            return getItemNotSelectableErrorMessage(item, customization.getMaxAllowedFileSizeForItems());
        }

        return super.isItemSelectable(itemId);
    }

    @Override
    protected String computeActionBarTitle() {
        return getActionBarTitleStringWithMultiSelectEnabled();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onSearchPressed() {
        // We don't handle the search pressed action in the selective upload view.
        return false;
    }
}
