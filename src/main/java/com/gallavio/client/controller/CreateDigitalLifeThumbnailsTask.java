/*
 * Regenerates the local thumbnail and then the local preview for one media row, using the
 * refreshable plugin when it implements ThumbnailsFactory. Each step reads the current path from
 * the row and asks the plugin for a new image. It copies a non-empty result path into both the
 * in-memory tuple and a fresh row with the same key, then writes the fresh row through
 * MediaMetadataUtils.updateItem. An exception in a step is logged and ends only that step, so a
 * failed thumbnail does not stop the preview.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class CreateDigitalLifeThumbnailsTask {

    private static final String TAG_LOG = CreateDigitalLifeThumbnailsTask.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;
    private Tuple item;
    private Table table;
    private boolean isDigitalLife;

    /**
     * Defaults isDigitalLife to true; the flag is only passed on to the ThumbnailsFactory calls.
     */
    public CreateDigitalLifeThumbnailsTask(Table mediaTable, Tuple mediaTuple,
                                           RefreshablePlugin refreshablePlugin) {
        this(mediaTable, mediaTuple, refreshablePlugin, true);
    }

    public CreateDigitalLifeThumbnailsTask(Table mediaTable, Tuple mediaTuple,
                                           RefreshablePlugin refreshablePlugin, boolean isDigitalLife) {
        this.table = mediaTable;
        this.item = mediaTuple;
        this.refreshablePlugin = refreshablePlugin;
        this.isDigitalLife = isDigitalLife;
    }

    /**
     * Thumbnail first, then preview; each method catches its own exceptions, so the preview is
     * attempted even when the thumbnail fails.
     */
    public void run() {
        generateLocalThumbnail();
        generateLocalPreview();
    }

    public void generateLocalThumbnail() {
        try {
            // Throws if the row lacks the column; the catch below then logs it and skips the
            // thumbnail.
            int columnIndex = item.getColIndexOrThrow("thumbnail_path");
            String path = item.getStringFieldOrNullIfUndefined(columnIndex);

            // The existing path, possibly null, is handed to the factory inside the info object.
            ThumbnailCreationInfo imageInfo = new ThumbnailCreationInfo(path);

            // A null result, as returned when the plugin is not a ThumbnailsFactory, fails in
            // updateThumbnailPath and lands in the catch, so nothing is written.
            ThumbnailCreationInfo createdThumbnail = createThumbnail(item, imageInfo);

            Tuple newTuple = table.createNewRow(item.getKey());

            updateThumbnailPath(item, createdThumbnail);
            updateThumbnailPath(newTuple, createdThumbnail);

            // Update the item in the db (also the retrieved one, in order to avoid
            // setting the thumbnail-path to the old value if an update will be
            // performed on that item)
            MediaMetadataUtils.updateItem(newTuple, table);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update media metadata", e);
        }
    }

    public void generateLocalPreview() {
        try {
            int columnIndex = item.getColIndexOrThrow("preview_path");

            String path = item.getStringFieldOrNullIfUndefined(columnIndex);

            ThumbnailCreationInfo imageInfo = new ThumbnailCreationInfo(path);

            ThumbnailCreationInfo createdPreview = createPreview(item, imageInfo);

            Tuple newTuple = table.createNewRow(item.getKey());

            updatePreviewPath(item, createdPreview);
            updatePreviewPath(newTuple, createdPreview);

            // Update the item in the db (also the retrieved one, in order to avoid
            // setting the preview-path to the old value if an update will be
            // performed on that item)
            MediaMetadataUtils.updateItem(newTuple, table);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update media metadata", e);
        }
    }

    private void updateThumbnailPath(Tuple item, ThumbnailCreationInfo createdThumbnail) {
        // A null or empty result path leaves the tuple untouched, so the previous path stays in
        // place.
        if (StringUtil.isNotNullNorEmpty(createdThumbnail.getFilePath())) {
            item.setField(item.getColIndexOrThrow("thumbnail_path"),
                    createdThumbnail.getFilePath());

            // The aspect ratio is written only when the tuple has that column, since
            // getColIndexOrThrow would otherwise throw.
            if(item.containsColumn("thumbnail_aspect_ratio")) {
                item.setField(item.getColIndexOrThrow("thumbnail_aspect_ratio"),
                    createdThumbnail.getDatabaseAspectRatioInfo());
            }
        }
    }

    private void updatePreviewPath(Tuple item, ThumbnailCreationInfo createdPreview) {
        // Same null-or-empty guard as updateThumbnailPath; previews carry no aspect ratio.
        if (StringUtil.isNotNullNorEmpty(createdPreview.getFilePath())) {
            item.setField(item.getColIndexOrThrow("preview_path"),
                    createdPreview.getFilePath());
        }
    }

    /**
     * Identifies the task by the row's string form.
     */
    public String getId() {
        return item.toString();
    }

    /**
     * Returns null when the plugin is not a ThumbnailsFactory; subclasses can override this to
     * supply thumbnails another way.
     */
    protected ThumbnailCreationInfo createThumbnail(Tuple item, ThumbnailCreationInfo imageInfo) {
        if (refreshablePlugin instanceof ThumbnailsFactory) {
            return ((ThumbnailsFactory) refreshablePlugin).createThumbnail(item, isDigitalLife, imageInfo);
        }
        return null;

    }

    protected ThumbnailCreationInfo createPreview(Tuple item, ThumbnailCreationInfo imageInfo) {
        if (refreshablePlugin instanceof ThumbnailsFactory) {
            return ((ThumbnailsFactory) refreshablePlugin).createPreview(item, isDigitalLife, imageInfo);
        }
        return null;
    }
}
