/*
 * Wraps a photo-editor helper and turns an edited image into a gallery item. The editor calls go
 * through the helper and log any exception instead of throwing. After editing, the new file is
 * registered with the gallery source, the original picture's dates are copied onto its metadata
 * row, an upload is queued when a refreshable plugin was given, the row is optionally added to a
 * label, and the result is announced on the bus. The plugin passed to getInstance is the only
 * instance state and decides both the metadata table and whether an upload is queued.
 */
package com.gallavio.android.photoeditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.photoedit.PhotoEditedBusMessage;
import com.gallavio.photoedit.PhotoEditorHelper;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.File;
import java.util.Vector;

public class PhotoEditorManager {

    private static final String TAG_LOG = "PhotoEditorManager";

    /**
     * Null when built through the no-argument getInstance; then no upload is queued and the
     * gallery source's table is used.
     */
    @Nullable
    private final RefreshablePlugin refreshablePlugin;

    /**
     * Builds a new manager on every call rather than handing out a shared one.
     */
    public static PhotoEditorManager getInstance(RefreshablePlugin refreshablePlugin) {
        return new PhotoEditorManager(refreshablePlugin);
    }

    public static PhotoEditorManager getInstance() {
        return new PhotoEditorManager(null);
    }

    private PhotoEditorManager(@Nullable RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
    }

    public void initEditorIfAvailable(Context context) {
        try {
            PhotoEditorHelper.getInstance().initIfAvailable(context);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error initializing the photo editor", e);
        }
    }

    public void showEditorForImage(Uri uri, BasicFragment fragment, Context context) {
        try {
            PhotoEditorHelper.getInstance().showEditorForImage(uri, fragment, context);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error showing the photo editor", e);
        }
    }

    /**
     * Any exception is logged and swallowed, so steps already done stay done: a failure after the
     * local add leaves the file in the gallery without its copied dates or upload.
     * pictureBeforeEdit must have creation_date and modification_date columns, or
     * getColIndexOrThrow throws before the row is updated.
     */
    public void handleEditImageResult(Intent data, Context context, long folderId, LabelActionsHandler labelActionsHandler, Tuple pictureBeforeEdit) {
        try {
            String pathOfNewImage = PhotoEditorHelper.getInstance().getPathOfNewImage(data, context);
            // A missing path or file ends here with only a log entry; nothing is added, uploaded
            // or announced.
            if(pathOfNewImage == null || !new File(pathOfNewImage).exists()) {
                Log.error(TAG_LOG, () -> "Path of the new picture after editing is null or file does not exist");
                return;
            }
            // Must come before the lookup below, which searches the metadata table for this file.
            addToDigitalLife(pathOfNewImage);
            // Without a plugin, the gallery's table, where the local add put the file
            Table metadataTable = refreshablePlugin != null ? refreshablePlugin.getMetadataTable()
                    : Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
            Tuple tuple = MediaMetadataUtils.findItemForLocalFile(new File(pathOfNewImage), metadataTable);

            //set creation and modification date from the original picture
            tuple.setField(tuple.getColIndexOrThrow("creation_date"), pictureBeforeEdit.getLongField(pictureBeforeEdit.getColIndexOrThrow("creation_date")));
            tuple.setField(tuple.getColIndexOrThrow("modification_date"), pictureBeforeEdit.getLongField(pictureBeforeEdit.getColIndexOrThrow("modification_date")));
            // Writes the date changes back; without this the copied values exist only in the
            // in-memory tuple.
            MediaMetadataUtils.updateItem(tuple, metadataTable);

            triggerPictureUpload(tuple);

            // 0 means no target folder; any other id is looked up in Labels and the new picture
            // alone is added to it.
            if(folderId != 0) {
                Vector<Long> pictureId = new Vector<>();
                // The key is cast to Long, so the metadata table must key rows by Long.
                pictureId.add((Long) tuple.getKey());
                Labels labels = new Labels();
                Label label = labels.getLabel(folderId);
                labelActionsHandler.addToLabel(pictureId, label, true);
            }
            // Sent last, after upload and labelling, carrying the new row's key.
            Bus.getInstance().sendMessage(new PhotoEditedBusMessage((Long) tuple.getKey()));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error handling the edited picture", e);
        }
    }

    /**
     * Runs the gallery source's local add-or-update handling on the new file, using that source's
     * twin and update detection policies and its digital-life and excluded-items constraints.
     */
    private void addToDigitalLife(String pathOfNewImage) {
        // 2048 is the media source kind
        MediaSourcePlugin localSource = (MediaSourcePlugin) Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        LocalOperationsHandler localHandler = new LocalOperationsHandler(
                localSource.getMediaMetadata(),
                localSource,
                localSource.getSourceLocalTwinDetectionPolicy(),
                localSource.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(localSource, false),
                new SourceExcludedItemsConstraint(localSource)
        );
        localHandler.handleAddOrUpdateOperation(new File(pathOfNewImage));
    }

    public boolean isUsingPhotoEditingSDK(Context context) {
        return PhotoEditorHelper.getInstance().isUsingPhotoEditingSDK(context);
    }

    private void triggerPictureUpload(Tuple tuple) {
        // Only a manager given a plugin queues an upload, as a manual upload under that plugin's
        // id.
        if(refreshablePlugin != null) {
            PendingUpload pendingUpload = PendingUploadFactory.createManualUpload(tuple, refreshablePlugin.getId(), false);
            Controller.getInstance().getPendingUploadRepository().insert(pendingUpload);
        }
    }
}
