package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.PictureMetadata;
import com.gallavio.client.source.metadata.VideoMetadata;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class migrates data from Pictures and Videos to the unified Gallery
 * After the migration is performed all the metadata for Pictures and Videos
 * is stored in the metadata table of the Gallery (the original tables of
 * Pictures and Videos are left unvaried).
 *
 * The anchors of Pictures and Videos are stored into the anchor of Gallery,
 * and data about file origins are migrated as well.
 */
public class BarberaUpgrader {

    private static final String TAG_LOG = BarberaUpgrader.class.getSimpleName();


    public BarberaUpgrader() {
    }

    /**
     * Checks if the upgrade is needed.  If it is, performs it and returns true, otherwise
     * returns false
     *
     * @return Returns true if the upgrade was performed, false otherwise
     */
    public boolean upgradeIfNeeded() {
        boolean upgradePerformed = false;
        // If upgrade happens
        if (getConfiguration().isBarberaUpgradePending()) {
            Log.info(TAG_LOG, "Performing Barbera upgrade");
            upgrade();
            Log.info(TAG_LOG, "Barbera upgrade completed");
            // Mark the upgrade as done, we don't need it anymore
            upgradePerformed = true;
            // Reached even when the migration failed partway, because
            // migratePicturesAndVideosToGallery catches Exception. The upgrade is then not
            // retried.
            getConfiguration().setBarberaUpgradePending(false);
            getConfiguration().save();
        }
        return upgradePerformed;
    }

    protected void upgrade() {
        migratePicturesAndVideosToGallery();
    }

    private void migratePicturesAndVideosToGallery() {
        Controller controller = Controller.getInstance();
        RefreshablePluginManager manager = controller.getRefreshablePluginManager();

        // The Gallery anchor starts empty and is filled with the lowest Pictures/Videos anchors
        RefreshablePlugin galleryPlugin =
                manager.getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);

        // Zero means unset. updateGalleryAnchor replaces a zero gallery value with the source
        // value.
        SapiSyncAnchor galleryAnchor = new SapiSyncAnchor();
        galleryAnchor.setDownloadAnchor(0l);
        galleryAnchor.setUploadAnchor(0l);

        try {
            // Get Pictures/Videos plugin metadata
            PictureMetadata picturesMetadata = getPictureMetadata();
            // if there are migrated Pictures metadata we update the column names
            String metadataVersion = getConfiguration().loadStringKey(
                    "CONF_KEY_METADATA_VERSION-16", null);
            // Columns are renamed only when a metadata version was stored for that source.
            if (metadataVersion != null) {
                picturesMetadata.upgradeMetadata(metadataVersion);
            }
            VideoMetadata videosMetadata = getVideoMetadata();
            // if there are migrated Videos metadata we update the column names
            metadataVersion = getConfiguration().loadStringKey(
                    "CONF_KEY_METADATA_VERSION-128", null);
            if (metadataVersion != null) {
                videosMetadata.upgradeMetadata(metadataVersion);
            }

            // Migrate file type anchors
            SapiSyncAnchor pictureAnchor = getSapiSyncAnchor(16);
            SapiSyncAnchor videoAnchor = getSapiSyncAnchor(128);
            // Keeps the lowest of the Pictures and Videos anchors. For example, upload anchors of
            // 500 and 300 give a gallery upload anchor of 300. A null source anchor leaves the
            // gallery anchor unchanged.
            updateGalleryAnchor(pictureAnchor, galleryAnchor);
            updateGalleryAnchor(videoAnchor, galleryAnchor);


            // Stored before the tables are copied. If anything after this throws an Exception, the
            // catch block stores a 0/0 anchor instead.
            galleryPlugin.getSyncSource().getConfig().setSyncAnchor(galleryAnchor);

            // Get Gallery plugin metadata
            GalleryMetadata galleryMetadata = new GalleryMetadata();

            // Copy all items metadata to gallery (Pictures and Videos)
            // Keep map of migrated pictures metadata IDs (they could change after the migration).
            // The migrated map is required to migrate origins metadata
            Map<Long, Long> picturesMigratedIds = migrateMetadataTableToGallery(picturesMetadata.getMetadataTable(),
                                          galleryMetadata.getMetadataTable(), true);
            // Excluded items are migrated as well
            migrateMetadataTableToGallery(picturesMetadata.getExcludedMetadataTable(),
                    galleryMetadata.getExcludedMetadataTable(), false);

            // Each source keeps its own id map, so equal keys in Pictures and Videos do not
            // overwrite each other.
            Map<Long, Long> videosMigratedIds = migrateMetadataTableToGallery(videosMetadata.getMetadataTable(),
                                          galleryMetadata.getMetadataTable(), true);
            // Excluded items are migrated as well
            migrateMetadataTableToGallery(videosMetadata.getExcludedMetadataTable(),
                    galleryMetadata.getExcludedMetadataTable(), false);


            // Migrate each single origin
            FacebookMetadata picturesFBMetadata = new FacebookMetadata("pictures");
            FacebookMetadata videosFBMetadata = new FacebookMetadata("videos");
            FacebookMetadata galleryFBMetadata = new FacebookMetadata("gallery");

            DropboxMetadata picturesDBMetadata = new DropboxMetadata("pictures");
            DropboxMetadata videosDBMetadata = new DropboxMetadata("videos");
            DropboxMetadata galleryDBMetadata = new DropboxMetadata("gallery");

            GmailMetadata picturesGMetadata = new GmailMetadata("pictures");
            GmailMetadata videosGMetadata = new GmailMetadata("videos");
            GmailMetadata galleryGMetadata = new GmailMetadata("gallery");

            // Must run after the metadata copies, because the metadata_item_id values are
            // translated through the id maps built above.
            migrateOriginMetadataTableToGallery(picturesFBMetadata.getTable(), galleryFBMetadata.getTable(), picturesMigratedIds);
            migrateOriginMetadataTableToGallery(picturesDBMetadata.getTable(), galleryDBMetadata.getTable(), picturesMigratedIds);
            migrateOriginMetadataTableToGallery(picturesGMetadata.getTable(), galleryGMetadata.getTable(), picturesMigratedIds);

            migrateOriginMetadataTableToGallery(videosFBMetadata.getTable(), galleryFBMetadata.getTable(), videosMigratedIds);
            migrateOriginMetadataTableToGallery(videosDBMetadata.getTable(), galleryDBMetadata.getTable(), videosMigratedIds);
            migrateOriginMetadataTableToGallery(videosGMetadata.getTable(), galleryGMetadata.getTable(), videosMigratedIds);
        } catch (Exception e) {
            // on failure the gallery anchor is reset
            galleryAnchor.setDownloadAnchor(0l);
            galleryAnchor.setUploadAnchor(0l);
            galleryPlugin.getSyncSource().getConfig().setSyncAnchor(galleryAnchor);
        }
    }

    /**
     * Overridable, so a subclass can supply other metadata objects.
     */
    protected PictureMetadata getPictureMetadata() {
        return new PictureMetadata();
    }

    protected VideoMetadata getVideoMetadata() {
        return new VideoMetadata();
    }

    private SapiSyncAnchor getSapiSyncAnchor(int sourceId) {
        // Stays null when no config is stored for the source or it cannot be read. Callers treat
        // null as no anchor.
        SapiSyncAnchor sapiSyncAnchor = null;
        try {
            byte[] mediaConfigByteArray = getConfiguration().loadByteArrayKey("SOURCE_CONFIG" + sourceId, null);
            if (mediaConfigByteArray != null) {
                SourceConfig config = new SourceConfig("", "", "");
                config.setSyncAnchor(new SapiSyncAnchor());
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(mediaConfigByteArray));
                config.deserialize(in);
                in.close();
                sapiSyncAnchor = (SapiSyncAnchor)config.getSyncAnchor();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to retrieve sync anchor for source: " + sourceId);
        }
        return sapiSyncAnchor;
    }

    private void updateGalleryAnchor(SapiSyncAnchor sourceAnchor, SapiSyncAnchor galleryAnchor) {
            if (sourceAnchor == null) {
                //nothing to do
                return;
            }

            // Get the lowest value for upload and download anchors
            if (galleryAnchor.getUploadAnchor() == 0 || sourceAnchor.getUploadAnchor() < galleryAnchor.getUploadAnchor()) {
                galleryAnchor.setUploadAnchor(sourceAnchor.getUploadAnchor());
            }
            if (galleryAnchor.getDownloadAnchor() == 0 || sourceAnchor.getDownloadAnchor() < galleryAnchor.getDownloadAnchor()) {
                galleryAnchor.setDownloadAnchor(sourceAnchor.getDownloadAnchor());
            }
    }

    // Returns a map of migrated values if returnMap is true
    // keys are the ids of the original table,
    // value are the ids of the migrated table
    private Map<Long, Long> migrateMetadataTableToGallery(Table sourceTable, Table galleryTable,
                                                                        boolean returnMap) {
        QueryResult itemSet = null;
        Tuple item = null;
        Map<Long, Long> migratedMetadata = new HashMap<Long, Long>();
        try {
            galleryTable.open();
            sourceTable.open();
            // All inserts run in a single transaction
            galleryTable.beginTransaction();
            itemSet = sourceTable.query();
            while(itemSet.hasMoreElements()) {
                item = itemSet.nextElement();
                Tuple migratedTuple = galleryTable.createNewRow();
                TableSchema migratedTableSchema = migratedTuple.getTableSchema();
                for(int i=0; i<migratedTableSchema.getArity(); i++) {
                    String colName = migratedTableSchema.getColName(i);
                    // Columns are matched by name. Gallery columns missing from the source stay
                    // unset, except thumbnail_aspect_ratio, which is computed.
                    if(item.containsColumn(colName)){
                        int sourceColumnIndex = item.getColIndexOrThrow(colName);
                        migratedTuple.setField(i, item.getFieldOrNullIfUndefined(sourceColumnIndex));
                    } else {
                        if ("thumbnail_aspect_ratio".equals(colName)) {
                            // The aspect ratio is missing in the source table, so it is calculated
                            migratedTuple.setField(i, computeAspectRatioFromTuple(item));
                        }
                    }
                }
                galleryTable.insert(migratedTuple, false);
                if (returnMap) {
                    // The gallery key is read after the insert, so the map holds the key the
                    // gallery table assigned.
                    migratedMetadata.put((Long) item.getKey(), (Long) migratedTuple.getKey());
                }
            }
            // Skipped on any exception, so endTransaction leaves this table's inserted rows
            // uncommitted.
            galleryTable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate metadata to cloud gallery", e);
            // no need to rethrow, log is enough here
        } finally {
            // Cleanup always runs, and failures there are ignored so the next table is still
            // migrated.
            try {
                galleryTable.endTransaction();
            } catch(Exception e) {}
            // Close the QueryResult
            if(itemSet != null) {
                try { itemSet.close(); }
                catch(Exception e) {}
            }
            try { sourceTable.close(); }
            catch(Exception e) {}
            try { galleryTable.close(); }
            catch(Exception e) {}
        }

        return migratedMetadata;
    }

    private long computeAspectRatioFromTuple(Tuple tuple) {
        // Returns 0 when either EXIF dimension column is absent.
        if (tuple.containsColumn("exif_width") && tuple.containsColumn("exif_height")
                && !tuple.isUndefined(tuple.getColIndexOrThrow("exif_width"))
                && !tuple.isUndefined(tuple.getColIndexOrThrow("exif_height"))) {
            long width = tuple.getLongField(tuple.getColIndexOrThrow("exif_width"));
            long height = tuple.getLongField(tuple.getColIndexOrThrow("exif_height"));
            // A rotated 4000x3000 image, with orientation 6, is treated as 3000x4000.
            return ThumbnailCreationInfo.computeDatabaseAspectRatio(width, height, isRotated(tuple));
        }

        return 0;
    }

    private boolean isRotated(Tuple tuple) {
        // EXIF orientation values above 4 swap width and height
        boolean isRotated = false;
        // An absent or undefined orientation counts as not rotated.
        if (tuple.containsColumn("exif_orientation") &&
                !tuple.isUndefined(tuple.getColIndexOrThrow("exif_orientation"))) {
            try {
                isRotated = Long.parseLong(tuple.getStringField(
                        tuple.getColIndexOrThrow("exif_orientation"))) > 4;
            } catch (NumberFormatException e) {
                isRotated = false;
            }
        }

        return isRotated;
    }

    // migrate the origin content copying the old original table to the new table.
    // The map keys are the ids of the original table, value are the ids of the migrated table
    // that are used to fix the metadata_item_id column
    private void migrateOriginMetadataTableToGallery(Table sourceTable, Table galleryTable, Map<Long, Long> migratedMetadata) {
        QueryResult itemSet = null;
        Tuple item = null;
        try {
            galleryTable.open();
            sourceTable.open();
            // All inserts run in a single transaction
            galleryTable.beginTransaction();
            itemSet = sourceTable.query();
            while(itemSet.hasMoreElements()) {
                item = itemSet.nextElement();
                Tuple migratedTuple = galleryTable.createNewRow();
                TableSchema migratedTableSchema = migratedTuple.getTableSchema();
                for(int i=0; i<migratedTableSchema.getArity(); i++) {
                    String colName = migratedTableSchema.getColName(i);
                    // Values are copied by column position, so the source origin table must have
                    // the same column layout as the gallery origin table.
                    if("metadata_item_id".equals(colName)) {
                        // Update the metadata_item_id column using the new id
                        migratedTuple.setField(i, migratedMetadata.get(item.getLongFieldOrNullIfUndefined(i)));
                    } else {
                        migratedTuple.setField(i, item.getFieldOrNullIfUndefined(i));
                    }
                }
                galleryTable.insert(migratedTuple, false);
            }
            galleryTable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate origin metadata to cloud gallery", e);
            // no need to rethrow, log is enough here
        } finally {
            try {
                galleryTable.endTransaction();
            } catch(Exception e) {}
            // Close the QueryResult
            if(itemSet != null) {
                try { itemSet.close(); }
                catch(Exception e) {}
            }
            try { sourceTable.close(); }
            catch(Exception e) {}
            try { galleryTable.close(); }
            catch(Exception e) {}
        }
    }

    private Configuration getConfiguration() {
        Controller controller = Controller.getInstance();
        return controller.getConfiguration();
    }

}
