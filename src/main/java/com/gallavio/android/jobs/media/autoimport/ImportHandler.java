/*
 * Imports media that the Android media store reports as added or modified since the last run, for
 * one content URI chosen by a subclass. call() reads a per-URI watermark in milliseconds, queries
 * rows newer than it in seconds, and sorts each row into invalid, new, modified or renamed
 * handling through a freshly built LocalOperationsHandler. Rows that need an upload are matched to
 * their metadata tuple and batched into the pending-upload repository in one insert. The watermark
 * then moves to the newest timestamp seen, and the job asks to be rerun when a recent row is not
 * yet valid.
 */
package com.gallavio.android.jobs.media.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.jobs.media.autoimport.troubleshooting.AutoImportTroubleshootingModel;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.ImportItemReporter;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates the process of importing
 * a type of media by querying its content provider.
 * It makes the rules about how to treat new and modified
 * items.
 *
 */
public abstract class ImportHandler implements Callable<Boolean> {

    private static final String LOG_TAG = AutoImportJob.class.getSimpleName();

    protected final Context context;
    protected final Controller controller;
    private final PendingUploadRepository pendingUploadRepository;

    /**
     * Hours the oldest item of a run may lag behind the current time before an auto import trouble
     * is raised; 12 hours is 43200 seconds.
     */
    private final int AUTO_IMPORT_TROUBLE_THRESHOLD_HOURS = 12;

    public ImportHandler(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
        this.pendingUploadRepository = PendingUploadRepository.getInstance(context);
    }

    @Override
    public Boolean call() throws Exception {

        // The watermark is stored in milliseconds, but media store date columns are in seconds, so
        // it is truncated to seconds before use in the query.
        long lastRuntimeInMs = getTimestamp();
        int lastRuntimeInSec = (int) (lastRuntimeInMs / 1000);
        long mostRecentTimestampInSecFromLastRun=0, oldestTimestampInSecFromLastRun = Long.MAX_VALUE;


        // A row matches if it was added or modified after the watermark, so renamed files whose
        // DATE_ADDED changed but DATE_MODIFIED did not are returned too.
        String selection =
                MediaStore.MediaColumns.DATE_ADDED + " > ?" +
                " OR " +
                MediaStore.MediaColumns.DATE_MODIFIED + " > ?";
        String[] selectionArgs = new String[] {
                String.valueOf(lastRuntimeInSec),
                String.valueOf(lastRuntimeInSec)
        };

        Cursor cur = null;
        boolean rescheduleJob = false;
        List<PendingUpload> pendingUploads = new ArrayList<>();
        try {
            cur = context.getContentResolver().query(
                    getUri(),
                    getQueryProjection(),
                    selection,
                    selectionArgs,
                    MediaStore.MediaColumns.DATE_MODIFIED + " ASC");
            // Returning false without touching the watermark leaves the same range to be queried
            // on the next run.
            if (cur == null) {
                return false;
            }
            while (cur.moveToNext()) {

                // A row with zero size or no path is not ready yet; a recent one stops the scan so
                // that it and every later row are retried, while one added more than isOldItem's
                // threshold ago is dropped.
                if (isInvalid(cur)) {
                    Log.info(LOG_TAG, () -> "Found invalid item");
                    // item is invalid but it's not so old -> reschedule
                    if (!isOldItem(cur)) {
                        Log.info(LOG_TAG, () -> "Item is temporarily invalid -> job will be rescheduled");
                        rescheduleJob = true;
                        break;
                    } else {
                        Log.info(LOG_TAG, () -> "Item is old -> skipped");
                    }

                } else {
                    long dateTaken = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED));
                    long dateModified = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));

                    boolean success = false;
                    // Example with watermark 1000: added 900, modified 1200 is a modified item;
                    // added 1200, modified 1200 is a new item; added 1200, modified 900 fails this
                    // test and is handled as a rename.
                    if (dateModified > lastRuntimeInSec) {
                        success = dateTaken < dateModified
                                ? handleModifiedItem(cur)
                                : handleNewItem(cur);
                    } else {
                        // The returned value is not assigned to success, so renamed rows are never
                        // added to the upload batch.
                        handleRenamedItem(cur);
                    }
                    // only new or modified items that need an upload are enqueued
                    if(success) {
                        enqueuePendingUpload(cur, pendingUploads);
                    }

                    // Both bounds use the later of the two dates of each valid row; invalid rows
                    // never move them.
                    mostRecentTimestampInSecFromLastRun = Math.max(mostRecentTimestampInSecFromLastRun, Math.max(dateTaken, dateModified));
                    oldestTimestampInSecFromLastRun = Math.min(oldestTimestampInSecFromLastRun, Math.max(dateTaken, dateModified));
                }
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        if(!pendingUploads.isEmpty()) {
            pendingUploadRepository.insertAll(pendingUploads);
        }

        // Zero means no valid row was seen, so the stored watermark stays as it was.
        if (mostRecentTimestampInSecFromLastRun > 0) {
            // re-schedule the job on the last recorded item
            mostRecentTimestampInSecFromLastRun = rescheduleJob
                    ? mostRecentTimestampInSecFromLastRun - 1
                    : mostRecentTimestampInSecFromLastRun;

            // Capping at the current time keeps a row dated in the future from pushing the
            // watermark past rows that appear later.
            mostRecentTimestampInSecFromLastRun = Math.min(
                    mostRecentTimestampInSecFromLastRun,
                    System.currentTimeMillis() / 1000
            );

            updateTimestamp(mostRecentTimestampInSecFromLastRun * 1000);
        }

        // Example: an oldest row dated 13 hours ago gives 46800 elapsed seconds, above 43200, so a
        // trouble is raised.
        if (oldestTimestampInSecFromLastRun < Long.MAX_VALUE && oldestTimestampInSecFromLastRun > 0) {
            // calculate elapsed time (in seconds)
            long elapsedTime = Math.max((System.currentTimeMillis() / 1000 - oldestTimestampInSecFromLastRun), 0);
            long autoImportTroubleThreshold = TimeUnit.HOURS.toSeconds(AUTO_IMPORT_TROUBLE_THRESHOLD_HOURS);
            // check if threshold's reached
            if (elapsedTime > autoImportTroubleThreshold) {
                Log.error(LOG_TAG, () -> String.format("Detected new auto import trouble (elapsedTime=%d, threshold=%d )", elapsedTime, autoImportTroubleThreshold));
                AutoImportTroubleshootingModel.getInstance().newAutoImportTrouble();
            }
        }

        // True tells the caller to run the job again because a recent item was not ready.
        return rescheduleJob;
    }

    /**
     * Finds the metadata tuple for the row's file in the media source's metadata table and appends
     * an auto upload for it; a row with no path or no matching tuple is logged and skipped, so the
     * rest of the batch still goes through.
     */
    private void enqueuePendingUpload(Cursor cur, List<PendingUpload> pendingUploads) {
        String filePath = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));

        if(StringUtil.isNullOrEmpty(filePath)) {
            Log.error(LOG_TAG, () -> "Failed to enqueue pending upload. Item path is null or empty");
            return;
        }

        File file = new File(filePath);
        Table metadataTable = getMediaSourcePlugin().getMetadataTable();
        Tuple metadata = MediaMetadataUtils.findItemForLocalFile(file, metadataTable);
        if(metadata == null) {
            Log.error(LOG_TAG, () -> "Failed to enqueue pending upload. Cannot find metadata for: " + filePath);
            return;
        }
        pendingUploads.add(PendingUploadFactory.createAutoUpload(metadata, getRefreshablePluginId()));
    }

    /**
     * A new item is only imported when new items are accepted at all and the subclass accepts this
     * particular row; otherwise it counts as not needing an upload.
     */
    private boolean handleNewItem(Cursor cur) {
        if (supportsNewItems() && supportsNewItemsFrom(cur)) {
            return handleNewOrModifiedItem(cur);
        }
        return false;
    }

    private boolean handleModifiedItem(Cursor cur) {
        return handleNewOrModifiedItem(cur);
    }

    /**
     * Looks for the file's earlier path in the metadata table and applies it as a rename; it
     * returns true only when the rename result equals 2, and false when no earlier path is found
     * or the operation throws.
     */
    private boolean handleRenamedItem(Cursor cur) {
        String path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
        Log.info(LOG_TAG, () -> "Handling renamed item: " + obfuscate(path));

        File file = new File(path);
        Table mediaTable = getMediaSourcePlugin().getMetadataTable();

        File oldFile = inferOldFile(mediaTable, file);
        int result;
        if (oldFile != null) {
            try {
                result = getLocalOperationsHandler().handleRenameOperation(oldFile, file);
                Log.info(LOG_TAG, () -> "Operation result: " + LocalOperationsHandler.toString(result));
                return result == 2;
            } catch (Exception ex) {
                Log.error(LOG_TAG, () -> "unable to handle operation", ex);
                return false;
            }
        } else {
            Log.info(LOG_TAG, () -> "Can't infer old file");
            return false;
        }
    }

    /**
     * Returns true when the operation result is 1 or 2, the only cases whose item call() enqueues;
     * result 1 also triggers an import report straight away, and any exception gives false.
     */
    private boolean handleNewOrModifiedItem(Cursor cur) {

        String path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
        Log.info(LOG_TAG, () -> "Handling new or modified item: " + obfuscate(path));

        int result;
        try {
            // With new items not accepted, the row can only be an edit of a file already known, so
            // it is passed as both old and new file.
            if (!supportsNewItems()) {
                // this is an edit.
                result = getLocalOperationsHandler().handleEditOperation(
                        new File(path),
                        new File(path)
                );
            } else {
                // in this case, we don't know if this is a new or an edited item,
                // so we fall back to automatically decide how to treat this item.
                result = getLocalOperationsHandler().handleAddOrUpdateOperation(new File(path));
            }
            Log.info(LOG_TAG, () -> "Operation result: " + LocalOperationsHandler.toString(result));
            if (result == 1) {
                // the import is reported right away
                reportNewAutoImport();
            }
        } catch (Exception ex) {
            Log.error(LOG_TAG, () ->  "unable to handle operation", ex);
            return false;
        }

        // Only in this case this item should be added
        // to the created pending uploads batch
        return result == 1
                || result == 2;
    }

    private MediaSourcePlugin getMediaSourcePlugin() {
        return (MediaSourcePlugin)controller.getRefreshablePluginManager().getSourcePlugin(getRefreshablePluginId());
    }

    /**
     * A new handler is built on each call from the current media source plugin, and the
     * digital-life constraint receives the inverse of supportsNewItems().
     */
    private LocalOperationsHandler getLocalOperationsHandler() {
        MediaSourcePlugin source = getMediaSourcePlugin();
        return new LocalOperationsHandler(
                source.getMediaMetadata(),
                source,
                source.getSourceLocalTwinDetectionPolicy(),
                source.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(source, !supportsNewItems()),
                new SourceExcludedItemsConstraint(source)
        );
    }

    /**
     * Finds rows of the same size whose path contains the new file's parent directory, and returns
     * the first one whose file no longer exists on disk, taking it for the name before the rename.
     * Example: for /a/b/new.jpg of 2048 bytes, a row /a/b/old.jpg of 2048 bytes that is gone from
     * disk is returned. It returns null when nothing matches or the query fails.
     */
    protected File inferOldFile(Table table, File file) {
        // Single quotes in the parent path are doubled so that the directory can be embedded in
        // the SQL string literal.
        String whereClause = "item_path" +
                " LIKE '%" + String.valueOf(file.getParent()).replace("'", "''") + "%'" +
                " AND " +
                "size" +
                " = " +
                file.length();

        QueryResult queryResult = null;

        try {
            table.open();
            queryResult = table.query(
                    new String[]{"item_path"},
                    null,
                    whereClause,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true
            );
            while (queryResult.hasMoreElements()) {
                Tuple item = queryResult.nextElement();
                String path = MediaMetadataUtils.getItemPath(item);
                if (path != null) {
                    File candidate = new File(path);
                    // the old file is the one no longer present on the file system
                    if (!candidate.exists()) {
                        return candidate;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(LOG_TAG, () -> "Failed to infer old file name", ex);
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
        }

        return null;
    }

    /**
     * Subclasses supply the media store URI, which also keys the stored watermark, the projection
     * (it must include the date, size, data and any columns they read), the plugin id and the
     * new-item rules.
     */
    protected abstract Uri getUri();
    protected abstract String[] getQueryProjection();
    protected abstract int getRefreshablePluginId();
    protected abstract boolean supportsNewItems();
    protected abstract boolean supportsNewItemsFrom(Cursor cur);

    protected boolean isInvalid(Cursor cur) {
        long size = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.SIZE));
        String path = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
        if(size == 0 || path == null) {
            Log.debug(LOG_TAG, () -> "Item \""
                    + obfuscate(path) + "\" not valid");
            return true;
        }
        return false;
    }

    /**
     * DATE_ADDED is in seconds and is scaled to milliseconds; an item added 30 seconds ago is not
     * old, while one added 2 minutes ago is, since the limit is 60000 ms.
     */
    protected boolean isOldItem(Cursor cur) {
        long timeStamp = cur.getLong(cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)) * 1000L;
        long currTimeStamp = System.currentTimeMillis();
        long elapsedTime = currTimeStamp - timeStamp;
        long maxElapsedTime = 60000; // let's say 1 minute is the max threshold
        return elapsedTime > maxElapsedTime;
    }


    private String obfuscate(String path) {
        try {
            int lastSeparatorIndex = path.lastIndexOf(File.separatorChar);
            return "***" + path.substring(lastSeparatorIndex);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads the per-URI watermark in milliseconds from the watch-folder controller;
     * updateTimestamp writes the same key.
     */
    protected long getTimestamp() {
        return this.controller.getWatchFolderController().getTimestampForUri(getUri().toString());
    }

    protected void updateTimestamp(long timestamp) {
        this.controller.getWatchFolderController().updateTimestampForUri(getUri().toString(), timestamp);
    }

    /**
     * Reports one import for the media source plugin using the monitor and localization of the
     * Controller singleton.
     */
    private void reportNewAutoImport() {
        Controller c = Controller.getInstance();
        ImportItemReporter reporter = new ImportItemReporter(
                c.getMonitor(),
                c.getLocalization(),
                c
        );
        reporter.reportImport(false, getMediaSourcePlugin());
    }
}
