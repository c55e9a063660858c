/*
 * Runs one snapshot backup. A supplied model is serialized to JSON, gzipped into a private app
 * file, registered in the files source plugin's metadata table and queued as a pending upload. A
 * summary of the model is then stored as the last backup info. performBackup chains these steps in
 * one Rx Single, so a failure in any step ends it with a logged error. Callers provide the model
 * source, the file name and two managers that own the auto-backup flag and the last-backup record.
 */
package com.gallavio.android.controller.snapshotbackup;

import android.content.Context;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.functional.Supplier;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class SnapshotBackupController<T> {

    private String TAG_LOG = SnapshotBackupController.class.getSimpleName();

    private Context context;
    private Supplier<Single<T>> modelSupplier;
    private Supplier<String> fileNameSupplier;
    private AutoBackupManager autoBackupManager;
    private LastBackupManager<T> lastBackupManager;
    private Controller controller;

    public SnapshotBackupController(
            Context context,
            Supplier<Single<T>> modelSupplier,
            Supplier<String> fileNameSupplier,
            AutoBackupManager autoBackupManager,
            LastBackupManager<T> lastBackupManager
    ) {
        this.context = context;
        this.modelSupplier = modelSupplier;
        this.fileNameSupplier = fileNameSupplier;
        this.autoBackupManager = autoBackupManager;
        this.lastBackupManager = lastBackupManager;
        this.controller = Controller.getInstance();
    }

    public Completable performBackup() {
        // modelSupplier.get() runs on the caller's thread, but the model read, file write and
        // metadata work run on the io scheduler once the Completable is subscribed. The
        // doOnSuccess steps run in order. If storeModelToFile throws, the Single errors and
        // saveLastBackupInfo is skipped, so the last backup info only records completed writes.
        return modelSupplier.get()
                .doOnSubscribe(d -> Log.debug(TAG_LOG, "Staring snapshot backup process."))
                .doOnSuccess(this::storeModelToFile)
                .doOnSuccess(this::saveLastBackupInfo)
                .compose(RxLog.singleError(TAG_LOG, "Error while performing snapshot backup."))
                .toCompletable()
                .subscribeOn(Schedulers.io());
    }

    private void saveLastBackupInfo(T model) {
        SnapshotBackupInfo snapshotBackupInfo = lastBackupManager.convertModelToInfo(model);
        lastBackupManager.setLastSnapshotBackupInfo(snapshotBackupInfo);
    }

    private void uploadBackupFile(String fileFullPath) {
        Log.debug(TAG_LOG, () -> "Importing backup file: " + fileFullPath);

        File fileToUpload = new File(fileFullPath);

        MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) Controller
                .getInstance()
                .getRefreshablePluginManager()
                .getSourcePlugin(RefreshablePluginManager.FILES_ID);

        Table mediaMetadataTable = mediaSourcePlugin.getMetadataTable();

        // Matches on the file name only. Because the name is fixed per device model, a second
        // backup finds the row from the first and rewrites it instead of importing a new item.
        Tuple duplicateFileItem = findDuplicateFile(fileToUpload, mediaMetadataTable);
        if (duplicateFileItem != null) {
            Log.debug(TAG_LOG, "Duplicate file found. Handling update.");
            handleDuplicateBackup(fileToUpload, mediaMetadataTable, duplicateFileItem);
        } else {
            Log.debug(TAG_LOG, "Duplicate file not found. Handling new one.");
            handleNewFile(fileToUpload, mediaSourcePlugin);
        }

        // Runs after either branch, because it looks the item up by its local file, which the
        // branch has just created or updated.
        uploadItem(fileToUpload, mediaSourcePlugin);
    }

    private Tuple findDuplicateFile(File fileToUpload, Table mediaMetadataTable) {
        return MediaMetadataUtils.findItemWithValues(
                new String[]{"name"}, new Object[]{fileToUpload.getName()},
                mediaMetadataTable);
    }

    private void handleNewFile(File fileToUpload, MediaSourcePlugin mediaSourcePlugin) {
        LocalOperationsHandler operationsHandler = new LocalOperationsHandler(
                mediaSourcePlugin.getMediaMetadata(),
                mediaSourcePlugin,
                mediaSourcePlugin.getSourceLocalTwinDetectionPolicy(),
                mediaSourcePlugin.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(mediaSourcePlugin, false)
                        .setIntentionalOperation(true),
                new SourceExcludedItemsConstraint(mediaSourcePlugin));

        // import the item; on result -4 fall back to an add-or-update
        int importResult = operationsHandler.handleImportOperation(fileToUpload);
        if (importResult == -4) {
            operationsHandler.handleAddOrUpdateOperation(fileToUpload);
        }
    }

    private void uploadItem(File fileToUpload, MediaSourcePlugin mediaSourcePlugin) {

        Tuple item = MediaMetadataUtils.findItemForLocalFile(fileToUpload, mediaSourcePlugin.getMetadataTable());
        // If neither branch produced a row for this path, nothing is queued and the backup still
        // completes without error.
        if (item == null) {
            Log.error(TAG_LOG, () -> "Cannot find item for file: " + fileToUpload.getPath());
            return;
        }

        List<Long> itemKeys = new ArrayList<>(1);
        itemKeys.add((Long) item.getKey());

        // Only a pending upload record is inserted; no transfer is started in this method.
        PendingUpload pendingUpload = PendingUploadFactory.createPauseForcedUpload(item, mediaSourcePlugin.getId(), true);
        controller.getPendingUploadRepository().insert(pendingUpload);
    }

    /**
     * Rather than adding a second row with the same name, this rewrites the existing one so that
     * it points at the new file and is marked as locally changed.
     */
    private void handleDuplicateBackup(File file, Table mediaMetadataTable, Tuple existingItem) {
        // set the dirty remote field to false
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("item_remote_dirty"), 0L);

        // set the dirty and dirty content fields to true
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("dirty"), 1L);
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("dirty_content"), 1L);

        // change the modification date
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("modification_date"), System.currentTimeMillis());

        // change the path to the one of the backup file
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("item_path"), "file://" + file.getPath());
        // The parent is always the app files directory, since writeToBackupFile writes only there.
        existingItem.setField(mediaMetadataTable.getColIndexOrThrow("native_folder_name"), file.getParentFile().getName());

        // update the entry in the DB
        MediaMetadataUtils.updateItem(existingItem, mediaMetadataTable);
    }

    /**
     * Stores the serialized input model to a file according to {@link #fileNameSupplier}
     *
     * @param model the model object to be backed up
     * @throws Exception if the model cannot be converted to a string or
     *                   if the file cannot be written
     */
    private void storeModelToFile(T model) throws Exception {
        String savedFilePath = writeToBackupFile(
                JsonParserImpl.getNewInstance().toJson(model),
                fileNameSupplier.get(),
                context
        );
        uploadBackupFile(savedFilePath);
    }

    /**
     * Writes the string content gzipped to a file
     *
     * @param content  to be written to file
     * @param fileName of the file that will have the string content written
     * @param context  used to write the file
     * @return the file full path + name including the extension
     * @throws Exception if the file cannot be written
     */
    private static String writeToBackupFile(String content, String fileName, Context context) throws Exception {
        // openFileOutput writes into this directory, so joining it with the name gives the file's
        // real location, e.g. <files dir>/Call_Log_<model>.callbk.
        String filesPath = context.getFilesDir().getPath();

        // The writer feeds a buffer, then gzip, then the file. MODE_PRIVATE replaces any existing
        // file of that name.
        BufferedOutputStream fileOutStream = new BufferedOutputStream(
                new GZIPOutputStream(
                        context.openFileOutput(
                                fileName,
                                Context.MODE_PRIVATE)));
        OutputStreamWriter out = new OutputStreamWriter(fileOutStream);
        try {
            out.write(content);
        } finally {
            // Closing the writer flushes and closes the whole chain, which finishes the gzip
            // stream. It runs even if write throws, and the exception still propagates to
            // performBackup.
            out.close();
        }
        return filesPath + "/" + fileName;
    }

    public boolean isAutoBackupEnabled() {
        return autoBackupManager.isAutoBackupEnabled();
    }

    public void setAutoBackupEnabled(boolean enabled) {
        autoBackupManager.setAutoBackupEnabled(enabled);
    }

    /**
     * With the managers in this document, this blocks on the store read.
     */
    public SnapshotBackupInfo getLastBackupInfo() {
        return lastBackupManager.getLastSnapshotBackupInfo();
    }

    /**
     * Implementations may combine the flag with a permission check, so the getter can return false
     * right after setting true.
     */
    interface AutoBackupManager {

        boolean isAutoBackupEnabled();

        void setAutoBackupEnabled(boolean enabled);

    }

    interface LastBackupManager<T> {

        void setLastSnapshotBackupInfo(SnapshotBackupInfo info);

        SnapshotBackupInfo getLastSnapshotBackupInfo();

        /**
         * Called only after the file step succeeded, with the same model that was written.
         */
        SnapshotBackupInfo convertModelToInfo(T model);

    }
}
