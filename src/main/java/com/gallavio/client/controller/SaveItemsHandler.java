/*
 * Saves items chosen from a refreshable plugin to the device by queuing manual pending downloads.
 * saveItems asks for confirmation when many items are chosen, then starts a SaveItemsThread that
 * skips items already on the device and records the largest remaining size for the bandwidth saver
 * check. Once that check lets the task go on, the chosen ids are stored in the shared saveToInfo
 * field. Then either the Save To screen is shown, whose answer comes back through
 * receiveSaveToResult, or the default directory is used at once. triggerSaveAction reads
 * saveToInfo, watches download events to run the completion callback and inserts the downloads.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadFactory;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.functional.Optional;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Retrieve the selected items to be saved and schedule
 * their download.
 */
public class SaveItemsHandler implements SaveToResultReceiver {

    private static final String TAG_LOG = SaveItemsHandler.class.getSimpleName();

    /**
     * Holds a pending save between the bandwidth saver check and the moment the output directory
     * is known; the Save To screen round trip in between is why it lives in a field instead of
     * being passed along.
     */
    private static class SaveToInfo {
        public final Vector<Long> itemsIds;
        public final RefreshablePlugin refreshable;
        public final Optional<Runnable> saveActionTriggeredCallback;
        public final Optional<Runnable> saveActionCompletedCallback;

        public SaveToInfo(Vector<Long> itemsIds, RefreshablePlugin refreshable,
                          Runnable saveActionTriggeredCallback,
                          Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.refreshable = refreshable;
            this.saveActionTriggeredCallback = Optional.of(saveActionTriggeredCallback);
            this.saveActionCompletedCallback = Optional.of(saveActionCompletedCallback);
        }
    }

    /**
     * Written by the continue task in SaveItemsThread and read by triggerSaveAction and
     * reduceItemsIds; each new save replaces it, and while it is still null triggerSaveAction only
     * logs an error.
     */
    private SaveToInfo saveToInfo;

    /**
     * The confirmation test uses >= and the progress test uses >, so 10 items ask for confirmation
     * without a progress dialog, and 101 items get both.
     */
    private final int DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE = 10;
    private final int DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE = 100;

    private final RefreshablePlugin refreshablePlugin;
    private final Table metadata;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final Controller controller;

    /**
     * The metadata table is fetched from the plugin once here and reused by SaveItemsThread for
     * every lookup.
     */
    public SaveItemsHandler(RefreshablePlugin refreshablePlugin,
                            Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.controller = controller;
    }

    /**
     * Same as the full overload, with null for both callbacks.
     */
    public void saveItems(final Vector<Long> itemsIds,
                          final boolean saveToSourceDefaultDirectory,
                          final Screen screen) {
        saveItems(itemsIds, saveToSourceDefaultDirectory, screen, null, null);
    }

    public void saveItems(final Vector<Long> itemsIds,
                          final boolean saveToSourceDefaultDirectory,
                          final Screen screen,
                          final Runnable saveActionTriggeredCallback,
                          final Runnable saveActionCompletedCallback) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveItems");
        }

        // The thread is started right away or only from the dialog's OK answer; the cancel answer
        // has a null action, so nothing is scheduled.
        Runnable downloadAction = new Runnable() {
            public void run() {
                new SaveItemsThread(itemsIds,
                                    saveToSourceDefaultDirectory,
                                    screen,
                                    saveActionTriggeredCallback,
                                    saveActionCompletedCallback).start();
            }
        };

        if (itemsIds.size() >= DOWNLOAD_CONFIRMATION_DIALOG_MIN_SIZE) {
            this.displayManager.askGeneralTwoAnswersQuestion(screen,
                localization.getLanguageWithNumber("download_confirmation_message",
                refreshablePlugin.getTag(), itemsIds.size()),
                downloadAction, localization.getLanguage("dialog_ok"),
                null, localization.getLanguage("dialog_cancel"), 0);
        } else {
            downloadAction.run();
        }
    }

    /**
     * Facebook items report Long.MAX_VALUE, so transfersItemsBiggerThan is true for them against
     * any smaller limit; other items read the "size" column, and getColIndexOrThrow throws if it
     * is missing.
     */
    private long getItemSize(Tuple item) {
        if (MediaMetadataUtils.isFacebookItem(item)) {
            return Long.MAX_VALUE;
        } else {
            return item.getLongField(item.getColIndexOrThrow("size"));
        }
    }

    /**
     * Show the Save To screen to allow the user to choose the place where to
     * save.
     */
    private void promptSaveToScreen(Screen screen, boolean bwsForced) {
        // The map carries the plugin id and the bandwidth saver decision to the Save To screen
        // under these keys.
        Map<String, Object> plist = new HashMap<String, Object>();
        plist.put("REFRESHABLE_PLUGIN_ID_PARAM", refreshablePlugin.getId());
        plist.put("PARAM_BWS_FORCED", bwsForced);
        displayManager.showScreenFromParent(Controller.ScreenID.SAVE_TO_SCREEN_ID, screen, plist);
    }

    /**
     * {@inheritDoc}
     */
    public void receiveSaveToResult(File outputDirectory, Screen invokingScreen, boolean bwsForced) {
        // With a null directory no download is queued and neither callback runs.
        if (outputDirectory != null) {
            triggerSaveAction(outputDirectory.getPath(),
                              invokingScreen,
                              bwsForced);
        }
    }

    /**
     * outputDirectory is null on the default-directory path and is handed unchanged to
     * createManualDownload for every item.
     */
    private void triggerSaveAction(String outputDirectory,
                                   Screen screen,
                                   boolean bwsForced) {
        if (saveToInfo == null) {
            Log.error(TAG_LOG, "No information to trigger download");
            return;
        }

        showSavingMessage(screen);
        // The triggered callback runs before any download is inserted.
        saveToInfo.saveActionTriggeredCallback.ifPresent(c -> c.run());

        List<Long> remainingIds = new ArrayList<Long>();
        // A copy, so the scan below removes ids from this list and not from saveToInfo.itemsIds.
        remainingIds.addAll(saveToInfo.itemsIds);

        // The subscription is made before the downloads are inserted, so END events from those
        // downloads are not missed. scan emits its seed first, which is never empty here because
        // run() returns earlier on an empty list. firstElement fires the completed callback once,
        // when the last id is removed. The event the monitor keeps, which a first subscriber gets
        // again, is left out: it may be the END of an earlier download of the same item.
        TransferEvent kept = DownloadMonitor.getInstance().getLastDownloadEvent();
        // Captured so the completion callback stays bound to this save even after the field is
        // replaced by a later one.
        final SaveToInfo info = saveToInfo;
        DownloadMonitor.getInstance().getDownloadEvents()
            .filter(event -> event != kept)
            .scan(remainingIds, (ids, event) -> reduceItemsIds(ids, event))
            .filter(l -> l.isEmpty())
            .firstElement()
            .subscribe(l -> info.saveActionCompletedCallback.ifPresent(c -> c.run()),
                       RXUtils.LOG_ERROR);

        List<PendingDownload> pendingDownloads = new ArrayList<PendingDownload>();
        for (Long item : saveToInfo.itemsIds) {
            pendingDownloads.add(PendingDownloadFactory.createManualDownload(
                    MediaMetadataUtils.retrieveItemTuple(item, refreshablePlugin.getMetadataTable()),
                    refreshablePlugin.getId(),
                    bwsForced,
                    outputDirectory));
        }

        PendingDownloadRepository repo = controller.getPendingDownloadRepository();
        // Without a repository nothing is inserted, and the subscription above keeps waiting for
        // END events.
        if (repo != null) {
            repo.insertAll(pendingDownloads);
        }
    }

    /**
     * Removes the id only for an END event from the plugin held in the saveToInfo field at event
     * time. For example, with [3, 7] left, an END for item 7 gives [3], while a START event or
     * another plugin's END leaves it unchanged. The same list instance is returned, so scan keeps
     * changing one list.
     */
    private List<Long> reduceItemsIds(List<Long> list, TransferEvent event) {
        boolean remove = event.type.equals(TransferEvent.Type.END) &
                         event.itemInfo.refreshablePlugin.equals(saveToInfo.refreshable);
        if (remove) {
            list.remove(event.itemInfo.itemId);
        }
        return list;
    }

    private void showSavingMessage(Screen screen) {
        // A null screen means no toast is shown.
        if (screen != null) {
            String msg = localization.getLanguage("save_to_device_toast");
            displayManager.showMessage(screen, msg);
        }
    }

    private class SaveItemsThread extends Thread {

        /**
         * The list of items to save
         */
        private final Vector<Long> itemsIds;
        /**
         * If <code>true</code> the items are simple saved to the default
         * directory, otherwise a choose directory dialog box is prompt.
         */
        private final boolean saveToSourceDefaultDirectory;

        private final Screen screen;

        private final Runnable saveActionTriggeredCallback;

        private final Runnable saveActionCompletedCallback;

        /**
         * Written by the progress dialog's cancel callback, which may run on another thread than
         * this loop.
         */
        private volatile boolean saveCancelled = false;

        public SaveItemsThread(Vector<Long> itemsIds,
                               boolean saveToSourceDefaultDirectory,
                               Screen screen,
                               Runnable saveActionTriggeredCallback,
                               Runnable saveActionCompletedCallback) {
            this.itemsIds = itemsIds;
            this.saveToSourceDefaultDirectory = saveToSourceDefaultDirectory;
            this.screen = screen;
            this.saveActionTriggeredCallback = saveActionTriggeredCallback;
            this.saveActionCompletedCallback = saveActionCompletedCallback;
        }

        public void run() {
            // Build the list of items that need to be actually downloaded.
            // Avoid adding the items that are already present on the device to
            // the list.
            final Vector<Long> itemsToDownloadIds = new Vector<Long>();
            // -1 marks that no progress dialog was shown, so none is dismissed later.
            int progressDialogId = -1;
            if (itemsIds.size() > DOWNLOAD_PROGRESS_DIALOG_MIN_SIZE) {
                Runnable onCancel = new Runnable() {
                    public void run() {
                        saveCancelled = true;
                    }
                };
                progressDialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"), onCancel);
            }

            long maxItemSize = 0;

            // Ids whose tuple cannot be found are skipped, so they are neither downloaded nor
            // counted in the largest size.
            for (Long itemId : itemsIds) {
                Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                if (item == null) {
                    // skip this item, something went wrong
                    continue;
                }
                String itemLocalPath = item.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
                // Only items missing from the device take part in the largest-size figure.
                if (!controller.getMediaUtils().itemExists(itemLocalPath)) {
                    // add to download list
                    itemsToDownloadIds.add(itemId);

                    long itemSize = getItemSize(item);
                    if (itemSize > maxItemSize) {
                        maxItemSize = itemSize;
                    }
                }
            }
            // Cancel is checked once, after the whole loop, so it does not shorten the scan; it
            // only drops the result.
            if (saveCancelled) {
                return;
            }
            if (progressDialogId >= 0) {
                displayManager.dismissProgressDialog(screen, progressDialogId);
            }

            // For example, if every selected item already exists locally, the user only gets a
            // message and the bandwidth saver is never consulted.
            if (itemsToDownloadIds.isEmpty()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "All items have been already downloaded");
                }
                displayManager.showMessage(screen, localization.getLanguage("option_download_selected_with_no_could_item"));
                return;
            }

            final long finalMaxSize = maxItemSize;
            BandwidthSaverController.ContinueTask whenCanStart = new BandwidthSaverController.ContinueTask() {
                @Override
                public void run(boolean bwsForced) {
                    // Only the items still to download go into saveToInfo, so completion waits on
                    // those ids alone.
                    saveToInfo = new SaveToInfo(itemsToDownloadIds,
                                                refreshablePlugin,
                                                saveActionTriggeredCallback,
                                                saveActionCompletedCallback);
                    if (!saveToSourceDefaultDirectory) {
                        promptSaveToScreen(screen, bwsForced);
                    } else {
                        triggerSaveAction(null, screen, bwsForced);
                    }
                }

                @Override
                public boolean transfersItemsBiggerThan(long size) {
                    // For example, with a largest item of 5 MB and a size of 10 MB this is false;
                    // for a Facebook item it is true.
                    return finalMaxSize > size;
                }
            };
            controller.getBandwidthSaverController()
                .performTaskUnderBandwidthSaverControl(screen, whenCanStart, true, false, false);
        }
    }
}
