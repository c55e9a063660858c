/*
 * The constructor maps each UI event to a sequence of states, and the mapping runs only when
 * getUiStates is subscribed. A backup or restore emits a loading state first, then its outcome.
 * Every failure becomes a UIStateError, so one failed operation does not end the state stream. The
 * auto backup setting and the last backup info are passed straight through to the backup
 * controller. A restore gets its file from the files plugin's metadata table and gunzips it into a
 * JSON string for the restore controller.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.android.controller.snapshotbackup.SnapshotBackupInfo;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.FullItemDownloader;
import com.gallavio.client.engine.Progress;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Controller of the snapshot backup screens (SMS, call log, app list). The screen's clicks arrive
 * as UIEvents; what the screen must show leaves as UIStates. A backup writes the snapshot through
 * the SnapshotBackupController of the subclass; a restore reads the picked backup file (local copy
 * or downloaded from the files source) and hands its JSON to the SnapshotRestoreController.
 */
public abstract class SnapshotBackupScreenController<T> {

    private static final String TAG_LOG = SnapshotBackupScreenController.class.getSimpleName();

    /**
     * Refreshable plugin holding the backup files.
     */
    private static final int FILES_PLUGIN_ID = 256;

    /**
     * Protected so subclasses can read their own localized texts.
     */
    protected final Localization localization;
    private final Context context;
    private final SnapshotBackupController<T> backupController;
    private final Observable<UIState> uiStates;

    public SnapshotBackupScreenController(Context context, Observable<UIEvent> uiEvents) {
        this.context = context;
        this.localization = Controller.getInstance().getLocalization();
        // This call happens inside the base constructor, before a subclass constructor body runs,
        // so an override must not depend on the subclass's own fields.
        this.backupController = createBackupController(context);
        // concatMap handles events one at a time: the states of a slow backup all come out before
        // the next click is handled, and clicks are kept in order rather than dropped.
        this.uiStates = uiEvents.concatMap(this::handleEvent);
    }

    protected abstract SnapshotBackupController<T> createBackupController(Context context);

    protected abstract SnapshotRestoreController<T> createRestoreController();

    public Observable<UIState> getUiStates() {
        return uiStates;
    }

    public boolean isAutoBackupEnabled() {
        return backupController.isAutoBackupEnabled();
    }

    public void setAutoBackupEnabled(boolean enabled) {
        backupController.setAutoBackupEnabled(enabled);
    }

    public SnapshotBackupInfo getLastBackupInfo() {
        return backupController.getLastBackupInfo();
    }

    /**
     * Event types not listed here produce no state, and the stream goes on.
     */
    private Observable<UIState> handleEvent(UIEvent event) {
        if (event instanceof UIEventPermissions) {
            // A granted permission reports the current auto backup setting; a denied one emits
            // UIStatePermissions.
            if (((UIEventPermissions) event).isGranted()) {
                return Observable.just(new UIStateAutoEnabled(isAutoBackupEnabled()));
            }
            return Observable.just(new UIStatePermissions());
        } else if (event instanceof UIEventAutoEnabled) {
            // The state is read back from the backup controller after the write, so the screen
            // shows the stored value, not just the value the event asked for.
            setAutoBackupEnabled(((UIEventAutoEnabled) event).isEnabled());
            return Observable.just(new UIStateAutoEnabled(isAutoBackupEnabled()));
        } else if (event instanceof UIEventBackup) {
            return performBackup();
        } else if (event instanceof UIEventRestore) {
            // A restore click only asks the screen to pick a file; the chosen file comes back
            // later as a UIEventRestoreFile with its item id.
            return Observable.just(new UIStatePickFile());
        } else if (event instanceof UIEventRestoreFile) {
            return performRestore(((UIEventRestoreFile) event).getItemId());
        }
        return Observable.empty();
    }

    private Observable<UIState> performBackup() {
        // The loading state comes out at once. defer builds the backup Completable only when
        // concat subscribes to it after that state. andThen emits the success state after the
        // backup completes. onErrorReturn covers the whole chain, so a failed backup yields one
        // error state and finishes normally.
        return Observable.<UIState>just(new UIStateLoading(localization.getLanguage("snapshot_backup_loading")))
                .concatWith(Observable.defer(() -> backupController.performBackup()
                        .andThen(Observable.<UIState>just(new UIStateSuccess(localization.getLanguage("snapshot_backup_success"))))
                        .onErrorReturn(error -> new UIStateError(localization.getLanguage("snapshot_backup_error")))));
    }

    private Observable<UIState> performRestore(long itemId) {
        // Each restore gets a new restore controller from the subclass.
        SnapshotRestoreController<T> restoreController = createRestoreController();
        return Observable.<UIState>just(new UIStateLoading(localization.getLanguage("sms_backup_loading_restore")))
                .concatWith(Observable.fromCallable(() -> readBackupFile(itemId))
                        .subscribeOn(Schedulers.io())
                        .concatMap(restoreController::restore)
                        .onErrorReturn(error -> {
                            Log.error(TAG_LOG, "Cannot restore snapshot " + itemId, error);
                            return new UIStateError(localization.getLanguage("snapshot_restore_error"));
                        }));
    }

    /**
     * The content of a backup file of the files source: its local copy, or else the file
     * downloaded from the server into the cache directory.
     */
    private String readBackupFile(long itemId) throws IOException {
        // The plugin at this id must be a MediaSourcePlugin, and its sync source a
        // GallavioMediaSyncSource; otherwise the ClassCastException ends up as the restore error
        // state.
        MediaSourcePlugin plugin = (MediaSourcePlugin) Controller.getInstance()
                .getRefreshablePluginManager().getSourcePlugin(FILES_PLUGIN_ID);
        Table table = plugin.getMetadataTable();
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, table);
        if (item == null) {
            throw new IOException("Backup item not found: " + itemId);
        }
        String path = MediaMetadataUtils.getItemPath(item);
        // A null path is handled like a file that does not exist, so both cases download the item.
        File file = path != null ? new File(path) : null;
        if (file == null || !file.exists()) {
            GallavioMediaSyncSource source = (GallavioMediaSyncSource) plugin.getSyncSource();
            // The download goes into the app's cache directory; a null or empty returned path
            // means it failed.
            String downloadedPath = new FullItemDownloader(item, table, source.getTempDataDirectory(),
                    context.getCacheDir().getPath(), source).download();
            if (StringUtil.isNullOrEmpty(downloadedPath)) {
                throw new IOException("Cannot download backup item: " + itemId);
            }
            file = new File(downloadedPath);
        }
        // The file must be gzip data; otherwise GZIPInputStream throws an IOException.
        // try-with-resources closes both streams, even on failure.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole content is read into memory, 8192 bytes at a time, until read returns -1
            // at the end of the stream.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding runs once on all the bytes, so a UTF-8 character split across two buffer
            // reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    /**
     * Marker type; handleEvent tells the events apart with instanceof checks.
     */
    public interface UIEvent {
    }

    public static class UIEventBackup implements UIEvent {
    }

    public static class UIEventRestore implements UIEvent {
    }

    public static class UIEventPermissions implements UIEvent {
        private final boolean granted;

        public UIEventPermissions(boolean granted) {
            this.granted = granted;
        }

        public boolean isGranted() {
            return granted;
        }
    }

    public static class UIEventAutoEnabled implements UIEvent {
        private final boolean enabled;

        public UIEventAutoEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * The id of the picked backup file in the files plugin's metadata table.
     */
    public static class UIEventRestoreFile implements UIEvent {
        private final long itemId;

        public UIEventRestoreFile(long itemId) {
            this.itemId = itemId;
        }

        public long getItemId() {
            return itemId;
        }
    }

    /**
     * Marker type for what the screen must show; the screen tells the states apart by their class.
     */
    public interface UIState {
    }

    /**
     * A state with a text for the user.
     */
    public static class UIStateMessage implements UIState {
        private final String message;

        UIStateMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Backup and restore both emit this state first.
     */
    public static class UIStateLoading extends UIStateMessage {
        public UIStateLoading(String message) {
            super(message);
        }
    }

    public static class UIStateProgress extends UIStateMessage {
        private final Progress progress;

        public UIStateProgress(String message, Progress progress) {
            super(message);
            this.progress = progress;
        }

        public Progress getProgress() {
            return progress;
        }
    }

    public static class UIStateSuccess extends UIStateMessage {
        public UIStateSuccess(String message) {
            super(message);
        }
    }

    /**
     * A subclass of UIStateSuccess, so an instanceof UIStateSuccess check matches it too.
     */
    public static class UIStateSuccessRestore extends UIStateSuccess {
        public UIStateSuccessRestore(String message) {
            super(message);
        }
    }

    public static class UIStateError extends UIStateMessage {
        public UIStateError(String message) {
            super(message);
        }
    }

    public static class UIStatePermissions implements UIState {
    }

    public static class UIStatePickFile implements UIState {
    }

    /**
     * Carries the auto backup setting as read from the backup controller.
     */
    public static class UIStateAutoEnabled implements UIState {
        private final boolean enabled;

        public UIStateAutoEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }
}
