package com.gallavio.client.source.family;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * The table of the items posted to the family hub. It has the columns of the media metadata
 * (so the media type tuple fillers can fill it) plus the family ones: the posting date and the
 * exif orientation. The owner is the media metadata owner column.
 */
public class FamilyItemsMetadata {

    private static final String TAG_LOG = "FamilyItemsMetadata";

    public static final String TABLE_NAME = "family_metadata";

    public static final String METADATA_POSTING_DATE = "posting_date";
    public static final String METADATA_EXIF_ORIENTATION = "exif_orientation";

    private static final String[] COL_NAMES = new String[] {
        MediaMetadata.METADATA_ID,
        MediaMetadata.METADATA_PARENT_FOLDER_ID,
        MediaMetadata.METADATA_NAME,
        MediaMetadata.METADATA_ITEM_PATH,
        MediaMetadata.METADATA_ITEM_REMOTE_URL,
        MediaMetadata.METADATA_ITEM_ETAG,
        MediaMetadata.METADATA_ITEM_REMOTE_DIRTY,
        MediaMetadata.METADATA_THUMBNAIL_PATH,
        MediaMetadata.METADATA_THUMBNAIL_REMOTE_URL,
        MediaMetadata.METADATA_THUMBNAIL_ETAG,
        MediaMetadata.METADATA_THUMBNAIL_REMOTE_DIRTY,
        MediaMetadata.METADATA_PREVIEW_PATH,
        MediaMetadata.METADATA_PREVIEW_REMOTE_URL,
        MediaMetadata.METADATA_PREVIEW_ETAG,
        MediaMetadata.METADATA_PREVIEW_REMOTE_DIRTY,
        MediaMetadata.METADATA_CREATION_DATE,
        MediaMetadata.METADATA_MODIFICATION_DATE,
        MediaMetadata.METADATA_LAST_MODIFIED_DATE,
        MediaMetadata.METADATA_REMOTE_LAST_UPDATE,
        MediaMetadata.METADATA_SYNCHRONIZED,
        MediaMetadata.METADATA_DELETED,
        MediaMetadata.METADATA_DIRTY,
        MediaMetadata.METADATA_DIRTY_CONTENT,
        MediaMetadata.METADATA_SIZE,
        MediaMetadata.METADATA_GUID,
        MediaMetadata.METADATA_MIME,
        MediaMetadata.METADATA_UPLOAD_CONTENT_STATUS,
        MediaMetadata.METADATA_IGNORE_PREVIEW,
        MediaMetadata.METADATA_UPLOAD_PERMANENT_ERRORS,
        MediaMetadata.METADATA_SYNC_STATUS,
        MediaMetadata.METADATA_EXPORTED,
        MediaMetadata.METADATA_ORIGIN,
        MediaMetadata.METADATA_MEDIA_TYPE,
        MediaMetadata.METADATA_FAVORITE,
        MediaMetadata.METADATA_OWNER,
        MediaMetadata.METADATA_NATIVE_FOLDER_NAME,
        MediaMetadata.METADATA_UPLOADED_DATE,
        METADATA_POSTING_DATE,
        METADATA_EXIF_ORIENTATION
    };

    /** 1 for long columns, 0 for text columns, in the order of COL_NAMES */
    private static final int[] COL_TYPES = new int[] {
        1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 0,
        0, 0, 1, 0, 0, 1,
        1, 0
    };

    private final SQLTable metadataTable;

    public FamilyItemsMetadata() {
        metadataTable = (SQLTable) PlatformFactory.createTable(TABLE_NAME, COL_NAMES, COL_TYPES, 0, true);
    }

    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public Tuple createEmptyTuple() {
        return metadataTable.createNewRow();
    }

    public boolean addItem(Tuple item) {
        return MediaMetadataUtils.addItem(item, metadataTable);
    }

    public Tuple getItem(Long key) {
        return MediaMetadataUtils.retrieveItemTuple(key, metadataTable);
    }

    public boolean updateItem(Tuple item) {
        return updateItem(item, true);
    }

    /**
     * With notify false the observers of the table are not told about the change.
     */
    public boolean updateItem(Tuple item, boolean notify) {
        try {
            metadataTable.open();
            metadataTable.update(item, notify);
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update family item " + item.getKey(), e);
            return false;
        } finally {
            try {
                metadataTable.close();
            } catch (Exception e) {
            }
        }
    }

    public boolean deleteItem(Long key) {
        return MediaMetadataUtils.removeItem(key, metadataTable);
    }

    /**
     * Returns null when no family item has the given guid.
     */
    public Tuple getItemWithGuid(String guid) {
        return MediaMetadataUtils.findItemWithValue(MediaMetadata.METADATA_GUID, guid, metadataTable);
    }

    /**
     * True if the item exists and its owner is the given user id.
     */
    public boolean isOwnedBy(Long itemId, String userId) {
        Tuple item = getItem(itemId);
        if (item == null || userId == null) {
            return false;
        }
        String owner = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(MediaMetadata.METADATA_OWNER));
        return userId.equals(owner);
    }

    /**
     * The media type ("picture", "video", "audio", "file") of the item with the given id in the
     * given family table, null if there is no such item.
     */
    public static String getItemMediaType(Long itemId, Table metadataTable) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
        if (item == null) {
            return null;
        }
        return item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(MediaMetadata.METADATA_MEDIA_TYPE));
    }
}
