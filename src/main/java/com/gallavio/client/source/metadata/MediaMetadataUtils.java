package com.gallavio.client.source.metadata;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MediaMetadataUtils {

    private static final String TAG_LOG = MediaMetadataUtils.class.getSimpleName();
    /**
     * Filled once by the static block below and only read afterwards; a code that is not listed
     * makes the lookup return null.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus = new HashMap<>();

    static {
        sapiErrorCodeToUploadStatus.put("MED-1016", MediaMetadata.ITEM_ILLICIT);
        sapiErrorCodeToUploadStatus.put("MED-1017", MediaMetadata.ITEM_NOT_YET_VALIDATED);
        sapiErrorCodeToUploadStatus.put("MED-1021", MediaMetadata.ITEM_INFECTED);
    }

    /**
     * The open call sits inside the try, so close still runs if open throws; any insert failure is
     * logged and reported as false, and an IOException from close is ignored, so a true result
     * stands even when closing fails.
     */
    public static boolean addItem(Tuple item, Table table) {
        try {
            table.open();
            table.insert(item);
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to add item to table", e);
            return false;
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Delegates with mergeTuple set to true, the mode every caller of this two-argument form gets.
     */
    public static boolean updateItem(Tuple item, Table table) {
        return updateItem(item, table, true);
    }

    /**
     * mergeTuple is handed unchanged to Table.update; fixAndGetItemSize passes false together with
     * a freshly created row that holds only the size column.
     */
    public static boolean updateItem(Tuple item, Table table, boolean mergeTuple) {
        try {
            table.open();
            table.update(item, mergeTuple);
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update item to table", e);
            return false;
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns false and logs the key on any exception from the lookup, open or delete; thumbnail
     * and preview cleanup cannot cause a false result because removeItemThumbnail catches
     * everything itself.
     */
    public static boolean removeItem(Object key, Table table) {
        try {
            // The row must be read before the delete to learn the thumbnail and preview file
            // paths; retrieveItemTuple opens and closes the table itself, so the open below has to
            // come after it. If the key has no row, the null tuple makes removeItemThumbnail log
            // an error and the delete still runs.
            Tuple itemTuple = retrieveItemTuple(key, table);
            removeItemThumbnail(itemTuple, "thumbnail_path");
            removeItemThumbnail(itemTuple, "preview_path");
            table.open();
            table.delete(key);
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove item from table: " + key, e);
            return false;
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns the size to trust for the item: the stored size when there is no path or the file is
     * missing, otherwise the file length on disk. Example: stored size 1000 and a 1200-byte file
     * give 1200, set both in the passed tuple and in the table. The outcome of the table update is
     * not checked, so 1200 is returned even if persisting it fails.
     */
    public static long fixAndGetItemSize(Tuple item, Table table) {
        int sizeColIndex = item.getColIndexOrThrow("size");
        long sizeFromMetadata = item.getLongField(sizeColIndex);
        String path = getItemPath(item);
        if (StringUtil.isNullOrEmpty(path)) {
            return sizeFromMetadata;
        }
        File file = new File(path);
        if (!file.exists()) {
            return sizeFromMetadata;
        }
        long sizeFromFileSystem = file.length();
        if (sizeFromFileSystem != sizeFromMetadata) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Local file size and metadata mismatch [sizeFromMetadata=" + sizeFromMetadata +
                        ", sizeFromFileSystem=" + sizeFromFileSystem + "] updating metadata");
            }
            // The caller's tuple is corrected in place as well, so it matches the disk without
            // being read again.
            item.setField(sizeColIndex, sizeFromFileSystem);

            // Update only the size in metadata, without merging the tuple
            Tuple tupleToUpdate = table.createNewRow(item.getKey());
            tupleToUpdate.setField(tupleToUpdate.getColIndexOrThrow("size"), sizeFromFileSystem);
            updateItem(tupleToUpdate, table, false);
        }
        return sizeFromFileSystem;
    }

    /**
     * Deletes the file named by the given path column; a null tuple, a missing column or any
     * filesystem error is caught as a Throwable and logged, so this method never throws.
     */
    private static void removeItemThumbnail(Tuple item, String fieldName) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItemThumbnail " + fieldName);
        }
        try {
            int fieldNameIndex = item.getColIndexOrThrow(fieldName);
            String thumbPath =
                    item.getStringFieldOrNullIfUndefined(fieldNameIndex);

            if (StringUtil.isNullOrEmpty(thumbPath)) {
                return;
            }

            // strip out the file:// protocol
            if (thumbPath.startsWith("file://")) {
                thumbPath = thumbPath.substring("file://".length());
            }

            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                thumbFile.delete();
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Removed thumbnail: " + thumbPath);
                }
            } else {
                Log.error(TAG_LOG, "File " + thumbPath + " does not exist");
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unable to remove thumbnail", t);
        }
    }

    /**
     * Get item tuple.
     * @param itemLuid the item id
     * @return item or null
     */
    public static Tuple retrieveItemTuple(Object itemLuid, Table table) {
        // Only IOException is caught, so other exceptions from the query reach the caller. The
        // query result is closed before the table, and both close errors are ignored.
        QueryResult items = null;
        try {
            table.open();
            items = table.query(new QueryFilter(itemLuid));
            if (items.hasMoreElements()) {
                return items.nextElement();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", e);
        } finally {
            if (items != null) {
                try {
                    items.close();
                } catch (Exception e) {
                }
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Get item tuple list.
     *
     * @param itemLuids list of luid
     * @return a list of items
     */
    public static Vector retrieveItemsTuples(Vector itemLuids, Table table) {
        return retrieveItemsTuples(itemLuids, table, null, false);
    }

    /**
     * Lists of more than 100 keys are queried in batches of 100. Example: 250 keys run three
     * queries of 100, 100 and 50 keys and the results are concatenated in batch order. Exactly 100
     * keys take the single-query branch because the test is strictly greater than.
     */
    public static Vector retrieveItemsTuples(Vector itemLuids, Table table, Integer limit, boolean onlyId) {
        int limitQuery = 100;

        if (itemLuids.size() > limitQuery) {

            // The number of entries is too high, we need to split the query in more than
            // one
            Vector retItems = new Vector(itemLuids.size());
            Vector tempVect = new Vector(limitQuery);

            Enumeration luids = itemLuids.elements();
            while (luids.hasMoreElements()) {
                tempVect.add(luids.nextElement());
                if (tempVect.size() >= limitQuery) {
                    // limit and onlyId are passed to each batch, so with a limit the combined
                    // result can hold up to limit rows per batch rather than limit overall.
                    retItems.addAll(retrieveItemsTuplesInternal(tempVect, table, limit, onlyId));
                    tempVect = new Vector(limitQuery);
                }
            }

            // Add the last block of elements
            retItems.addAll(retrieveItemsTuplesInternal(tempVect, table, limit, onlyId));
            return retItems;
        } else {
            // The number of entries is ok, run a single query
            return retrieveItemsTuplesInternal(itemLuids, table, limit, onlyId);
        }
    }

    /**
     * A null limit selects the plain key query; any other value selects the overload that also
     * takes limit and onlyId. On IOException the tuples gathered so far are returned, possibly
     * none.
     */
    private static Vector retrieveItemsTuplesInternal(Vector itemLuids, Table table, Integer limit, boolean onlyId) {
        Vector tupleList = new Vector();
        QueryResult results = null;
        try {
            table.open();
            if (limit == null) {
                results =  table.query(new QueryFilter(itemLuids));
            } else {
                results =  table.query(new QueryFilter(itemLuids), limit, onlyId);
            }
            while (results.hasMoreElements()) {
                tupleList.add(results.nextElement());
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve items tuples", e);
        } finally {
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e) {
                }
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
        return tupleList;
    }

    /**
     * Returns null, not zero, when the size field is undefined.
     */
    public static Long getItemSize(Tuple itemTuple) {
        return getItemLongValue("size", itemTuple);
    }

    /**
     * Returns null for a null tuple or an undefined field; an empty stored path comes back as an
     * empty string.
     */
    public static String getItemPath(Tuple itemTuple) {
        String itemPath = getItemStringValue("item_path", itemTuple);

        // strip out the file:// protocol
        if (itemPath != null && itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }
        return itemPath;
    }

    public static String getItemPreviewPath(Tuple itemTuple) {
        String previewPath = getItemStringValue("preview_path", itemTuple);

        // strip out the file:// protocol
        if (previewPath != null && previewPath.startsWith("file://")) {
            previewPath = previewPath.substring("file://".length());
        }
        return previewPath;
    }

    public static String getItemThumbnailPath(Tuple itemTuple) {
        String thumbnailPath = getItemStringValue("thumbnail_path", itemTuple);

        // strip out the file:// protocol
        if (thumbnailPath != null && thumbnailPath.startsWith("file://")) {
            thumbnailPath = thumbnailPath.substring("file://".length());
        }
        return thumbnailPath;
    }

    public static String getItemGuid(Tuple itemTuple) {
        return getItemStringValue("guid", itemTuple);
    }

    /**
     * Unlike the getItem*Value helpers, this reads the field directly with no null handling for
     * the tuple or the value.
     */
    public static String getMediaMetadataType(Tuple tuple) {
        return tuple.getStringField(tuple.getColIndexOrThrow("media_type"));
    }

    /**
     * A null tuple gives null, so getItemGuid, getItemPath and the other path getters are
     * null-safe on the tuple.
     */
    public static String getItemStringValue(String colname, Tuple itemTuple) {
        if (itemTuple == null) {
            return null;
        }
        int colIndex = itemTuple.getColIndexOrThrow(colname);
        return itemTuple.getStringFieldOrNullIfUndefined(colIndex);
    }

    /**
     * Unlike getItemStringValue there is no null check on the tuple here, so getItemSize and
     * getCreationDate need a non-null tuple.
     */
    public static Long getItemLongValue(String colname, Tuple itemTuple) {
        int colIndex = itemTuple.getColIndexOrThrow(colname);
        return itemTuple.getLongFieldOrNullIfUndefined(colIndex);
    }

    /**
     * Returns the first row whose column matches the value; unlike retrieveItemTuple, nextElement
     * is called without checking hasMoreElements first. The table is closed before the query
     * result here, the reverse of retrieveItemTuple's order.
     */
    public static Tuple findItemWithValue(String column, Object value, Table table) {
        QueryResult items = null;
        try {
            table.open();
            QueryFilter f = table.createQueryFilter();

            int colID = table.getColIndexOrThrow(column);
            f.addValueFilter(colID, true, 0, value);
            items = table.query(f);
            return items.nextElement();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }

            if (items != null) {
                try {
                    items.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Find an item given its local path. Please note that it loads in memory all the items with
     * the same file name and should be used with care.
     * @param file the local file to look for
     * @param table the table to search
     * @return the tuple of the item or null if it couldn't be found
     */
    public static Tuple findItemForLocalFile(File file, Table table) {
        QueryResult items = null;
        try {
            table.open();
            QueryFilter f = table.createQueryFilter();

            int colID = table.getColIndexOrThrow("name");
            int colPathID = table.getColIndexOrThrow("item_path");
            String targetPath = convertToLegacyEmulatedPath(file.getCanonicalPath());
            f.addValueFilter(colID, true, 0, file.getName());
            items = table.query(f);
            while (items.hasMoreElements()) {
                Tuple t = items.nextElement();

                // isLocalItem has already required a non-empty local URI in item_path, so the
                // string read below is not null when it reaches removeFileProtocolFromPath.
                if (isLocalItem(t)) {
                    String itemFile = t.getStringField(colPathID);
                    itemFile = removeFileProtocolFromPath(itemFile);
                    String convertedItemPath = convertToLegacyEmulatedPath(
                            new File(itemFile).getCanonicalPath());
                    // The comparison ignores case, so paths that differ only in letter case count
                    // as the same file.
                    if (convertedItemPath.equalsIgnoreCase(targetPath)) {
                        return t;
                    }
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item for local file: " + file.getPath(), e);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }

            if (items != null) {
                try {
                    items.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Converts a path containing a numbered emulated storage folder to the legacy emulated value.
     * Example: "/storage/emulated/0/DCIM/Picture.jpg"
     *          "/storage/emulated/123/DCIM/Picture.jpg"
     *          --->>
     *          "/storage/emulated/legacy/DCIM/Picture.jpg"
     *
     * @param path path to be converted
     * @return the legacy converted path
     */
    public static String convertToLegacyEmulatedPath(String path) {
        // Every "/emulated/<digits>/" segment is rewritten, and paths already using "legacy" are
        // left as they are; the trailing slash is required, so "/storage/emulated/0" on its own
        // stays unchanged.
        return path.replaceAll("/emulated/([0-9]+)/", "/emulated/legacy/");
    }

    /**
     * Remove the file protocol prefix from a path.
     *
     * @param filePath the path to be converted
     * @return converted path without the file prefix
     */
    public static String removeFileProtocolFromPath(String filePath) {
        return  filePath.replace("file://", "");
    }

    /**
     * columns and values are paired by index and one value filter is added per column; values must
     * be at least as long as columns or the loop throws ArrayIndexOutOfBoundsException before any
     * query runs.
     */
    public static Tuple findItemWithValues(String[] columns, Object[] values, Table table) {
        QueryResult items = null;
        try {
            table.open();
            QueryFilter f = table.createQueryFilter();

            for (int i = 0; i < columns.length; i++) {
                int colID = table.getColIndexOrThrow(columns[i]);
                f.addValueFilter(colID, true, 0, values[i]);
            }

            items = table.query(f);
            return items.nextElement();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }

            if (items != null) {
                try {
                    items.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Counts the rows of an unfiltered query; 0 is also the result of an IOException, so an empty
     * table and a failed query look the same to the caller.
     */
    public static int getTotalItemsCount(Table table) {
        QueryResult items = null;
        try {
            table.open();
            items = table.query();
            return items.getCount();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }

            if (items != null) {
                try {
                    items.close();
                } catch (Exception ex) {
                }
            }
        }

        return 0;
    }

    /**
     * Same counting pattern as getTotalItemsCount but restricted by a single column value filter;
     * an IOException also yields 0.
     */
    public static int getItemsCountWithValue(String column, Object value, Table table) {
        QueryResult items = null;
        try {
            table.open();
            QueryFilter f = table.createQueryFilter();

            int colID = table.getColIndexOrThrow(column);
            f.addValueFilter(colID, true, 0, value);
            items = table.query(f);
            return items.getCount();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to retrieve item tuple", e);
        } finally {
            if (table != null) {
                try {
                    table.close();
                } catch (Exception ex) {
                }
            }

            if (items != null) {
                try {
                    items.close();
                } catch (Exception ex) {
                }
            }
        }
        return 0;
    }

    /**
     * Returns the upload status matching a SAPI error code.
     * @param errorCode the SAPI error code
     * @return the upload status, or null if the error code has no matching status
     */
    public static Long getUploadStatusFromSapiErrorCode(String errorCode) {
        return sapiErrorCodeToUploadStatus.get(errorCode);
    }

    public static boolean isLocalURI(String uri) {
        return StringUtil.isNotNullNorEmpty(uri) && (uri.startsWith("file://") || uri.startsWith("provider://") || uri.startsWith("/"));
    }

    public static boolean isRemoteURI(String uri) {
        // Any non-empty string beginning with "http" matches, which covers both http and https
        // URLs.
        return StringUtil.isNotNullNorEmpty(uri) && uri.startsWith("http");
    }

    public static boolean isOnCloud(Tuple itemTuple) {
        int colIndex = itemTuple.getColIndexOrThrow("upload_content_status");
        Long status = itemTuple.getLongFieldOrNullIfUndefined(colIndex);
        if (status == null) {
            return false;
        }
        return status == MediaMetadata.ITEM_COMPLETELY_UPLOADED || status == MediaMetadata.ITEM_COPYRIGHTED;
    }

    /**
     * Each id is loaded with retrieveItemTuple, which opens and closes the table once per id, and
     * all() stops at the first item that is not on the cloud. An empty list gives true. RxJava 2
     * rejects null from map, so an id with no row makes blockingGet throw instead of returning
     * false.
     */
    public static boolean areOnCloud(final List<Long> items, final Table table) {
        return Observable.fromIterable(items)
                .map(item -> MediaMetadataUtils.retrieveItemTuple(item, table))
                .all(MediaMetadataUtils::isOnCloud).blockingGet();
    }

    /**
     * True only for a stored value of exactly 1; an undefined flag or any other number gives
     * false.
     */
    public static boolean isItemDeleted(Tuple item) {
        int colDeletedIndex = item.getColIndexOrThrow("deleted");
        Long deletedFlag = item.getLongFieldOrNullIfUndefined(colDeletedIndex);
        return deletedFlag != null && deletedFlag == 1L;
    }

    /**
     * Checks whether the item has a guid and its content is uploaded to the server.
     * @param item the item to check
     * @return true if the item is present on the cloud.
     */
    public static boolean isRemoteItem(Tuple item) {
        return StringUtil.isNotNullNorEmpty(getItemGuid(item)) && isOnCloud(item);
    }

    /**
     * Requires a guid, a cloud upload status, and an item_path that is not a local URI.
     */
    public static boolean isRemoteOnlyItem(Tuple item) {
        return isRemoteItem(item) && !isLocalItem(item);
    }

    /**
     * Null-safe; the decision rests only on item_path, so an item with an empty path, as left by
     * restoreItemToRemote, is not local.
     */
    public static boolean isLocalItem(Tuple item) {
        if (item == null) {
            return false;
        }
        String itemPath = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        return isLocalURI(itemPath);
    }

    /**
     * The isLocalItem test runs first and short-circuits, so a null tuple returns false without
     * reaching isOnCloud, which would fail on null.
     */
    public static boolean isLocalOnlyItem(Tuple item) {
        return isLocalItem(item) && !isRemoteItem(item);
    }

    public static boolean isCopyrighted(Tuple tuple) {
        return hasUploadStatus(tuple, MediaMetadata.ITEM_COPYRIGHTED);
    }

    /**
     * A missing value reads as 0, and only a stored 1 marks a favorite.
     */
    public static boolean isFavorite(Tuple item) {
        if (item == null) {
            return false;
        }
        return item.getLongFieldOrDefault(item.getColIndexOrThrow("favorite"), 0L) == 1;
    }

    /**
     * An item whose asynchronous upload is still in progress is also treated as not yet validated.
     */
    public static boolean isNotYetValidated(Tuple item) {
        return hasUploadStatus(item, MediaMetadata.ITEM_NOT_YET_VALIDATED)
                || hasUploadStatus(item, MediaMetadata.ITEM_ASYNC_UPLOAD_IN_PROGRESS);
    }

    public static boolean isInfected(Tuple tuple) {
        return hasUploadStatus(tuple, MediaMetadata.ITEM_INFECTED);
    }
    public static boolean isIllicit(Tuple tuple) {
        return hasUploadStatus(tuple, MediaMetadata.ITEM_ILLICIT);
    }
    public static boolean isAsyncUploadFailed(Tuple tuple) {
        return hasUploadStatus(tuple, MediaMetadata.ITEM_ASYNC_UPLOAD_FAILED);
    }

    /**
     * Return true if the item has the same upload status of the given one, otherwise false.
     * @param tuple The tuple to check
     * @param uploadContentStatus The status to check
     * @return true if the given tuple is the same of the given one, false otherwise
     */
    private static boolean hasUploadStatus(Tuple tuple, long uploadContentStatus) {
        // The isUndefined check guards getLongField, so a tuple with no status never matches any
        // status; a null tuple gives false.
        if (tuple != null) {
            int colIndexUploadStatus = tuple.getColIndexOrThrow("upload_content_status");
            return !tuple.isUndefined(colIndexUploadStatus)
                    && tuple.getLongField(colIndexUploadStatus) == uploadContentStatus;
        }
        return false;
    }

    /**
     * A fresh row holding only the key and the one column is sent to update, so other columns of
     * the stored row are not rewritten from the passed tuple. The row creation and column lookup
     * run before the try, so their exceptions reach the caller instead of producing false.
     */
    public static boolean updateItemValue(Tuple tuple, String columnName, Object value, Table table) {
        Tuple ituple = table.createNewRow(tuple.getKey());
        int col = table.getColIndexOrThrow(columnName);
        ituple.setField(col, value);
        try {
            table.open();
            table.update(ituple);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update item tuple", e);
            return false;
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static boolean restoreItemToRemote(Tuple tuple, Table table) {
        // An empty item_path no longer starts with a local prefix, so isLocalItem turns false for
        // the item after this update.
        return updateItemValue(tuple, "item_path", "", table);
    }

    public static boolean restoreItemToLocal(Tuple tuple, File localFile, Table table) {
        Tuple ituple = table.createNewRow(tuple.getKey());
        int col = table.getColIndexOrThrow("item_path");
        ituple.setField(col, "file://" + localFile.getPath());

        if (localFile.getParentFile() != null) {
            int localFolderName = table.getColIndexOrThrow("native_folder_name");
            ituple.setField(localFolderName, localFile.getParentFile().getName());
        }
        int itemRemoteDirty = table.getColIndexOrThrow("item_remote_dirty");
        ituple.setField(itemRemoteDirty, 0L);

        try {
            table.open();
            table.update(ituple);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update item tuple", e);
            return false;
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static boolean setDirty(Tuple tuple, Table table, boolean isDirty) {
        // Boolean flags are stored as 1 or 0 longs, the same encoding isItemDeleted and isFavorite
        // read back.
        return updateItemValue(tuple, "dirty", isDirty ? 1l : 0l, table);
    }

    public static boolean setDirtyContent(Tuple tuple, Table table, boolean isDirtyContent) {
        return updateItemValue(tuple, "dirty_content", isDirtyContent ? 1l : 0l, table);
    }

    /**
     * Utility function to remove an item from the master table (for example the photos table).
     * @param photoLuid The item photo luid
     * @param table master table
     * @param deletedTable table receiving the local items being removed
     */
    public static void removeFromDigitalLife(Long photoLuid, Table table, Table deletedTable) {
        // Looks the row up by key and hands it to the tuple overload, which opens and closes the
        // same table itself while this method still has it open; this finally then closes it once
        // more. An empty query logs nothing, since the else branch runs only if the result yields
        // a null tuple.
        Tuple toBeDeletedTuple = null;
        QueryResult queryResult = null;
        try {
            table.open();
            queryResult = table.query(table.createQueryFilter(photoLuid));
            if (queryResult.hasMoreElements()) {
                toBeDeletedTuple = queryResult.nextElement();

                if (toBeDeletedTuple != null) {
                    removeFromDigitalLife(toBeDeletedTuple, table, deletedTable);
                } else {
                    Log.error(TAG_LOG, "Cannot find an item with id " + photoLuid);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error in finding item with id " + photoLuid, e);
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
            try {
                table.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Local items are reset and inserted into deletedTable before the row is deleted from table;
     * items with no local path are only deleted. Because both steps share one try, a failed insert
     * skips the delete. The passed tuple is modified in place.
     */
    public static void removeFromDigitalLife(Tuple itemTuple, Table table, Table deletedTable) {
        int colIndex = itemTuple.getColIndexOrThrow("name");
        String itemName = itemTuple.getStringFieldOrNullIfUndefined(colIndex);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + itemName);
        }

        try {
            table.open();
            deletedTable.open();

            Object itemKey = itemTuple.getKey();
            // Local items are reset and kept in the deleted items table
            if (isLocalItem(itemTuple)) {
                prepareItemToBeRemovedFromDigitalLife(itemTuple);
                deletedTable.insert(itemTuple);
            }
            table.delete(itemKey);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + itemTuple.getKey(), e);
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
            try {
                deletedTable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Performs no table access: it appends a DELETE for every item, and an INSERT only for local
     * items, to the caller's vectors, which the caller must run later. The tuple is reset in place
     * right away, before any of those operations execute.
     */
    public static void removeFromDigitalLife(Tuple itemTuple, Table fromTable, Table toTable,
            Vector<Table.BulkOperation> deleteOperations,
            Vector<Table.BulkOperation> insertOperations) {
        int colIndex = itemTuple.getColIndexOrThrow("name");
        String itemName = itemTuple.getStringFieldOrNullIfUndefined(colIndex);
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Removing item from digital life: " + itemName);
        }

        try {

            Object itemKey = itemTuple.getKey();
            // Local items are reset and queued for insertion in the destination table
            if (isLocalItem(itemTuple)) {
                prepareItemToBeRemovedFromDigitalLife(itemTuple);
                insertOperations.addElement(toTable.new BulkOperation(Table.BulkOperation.INSERT, itemTuple));
            }
            deleteOperations.addElement(fromTable.new BulkOperation(Table.BulkOperation.DELETE, itemKey));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove item from digital life: " + itemTuple.getKey(), e);
        }
    }

    /**
     * Clears the sync, deleted, dirty and permanent-error flags and the guid, so the stored row no
     * longer refers to a server copy. The upload status falls back to not-uploaded unless it is
     * illicit or infected, which are kept.
     */
    private static void prepareItemToBeRemovedFromDigitalLife(Tuple itemTuple) {
        // Prepare the item to be fully removed
        itemTuple.setField(itemTuple.getColIndexOrThrow("synchronized"), 0l);
        itemTuple.setField(itemTuple.getColIndexOrThrow("deleted"), 0l);
        itemTuple.setField(itemTuple.getColIndexOrThrow("dirty"), 0l);
        itemTuple.setField(itemTuple.getColIndexOrThrow("dirty_content"), 0l);
        itemTuple.setField(itemTuple.getColIndexOrThrow("upload_permanent_errors"), 0l);
        itemTuple.setField(itemTuple.getColIndexOrThrow("guid"), "");
        int uploadStatusColIndex = itemTuple.getColIndexOrThrow("upload_content_status");
        long uploadStatus = itemTuple.getLongFieldOrNullIfUndefined(uploadStatusColIndex);
        if (uploadStatus != MediaMetadata.ITEM_ILLICIT &&
                uploadStatus != MediaMetadata.ITEM_INFECTED) {
            itemTuple.setField(uploadStatusColIndex, MediaMetadata.ITEM_NOT_UPLOADED);
        }
    }

    /**
     * The delete runs before the insert; if the insert throws, the row has already been removed
     * from fromTable and nothing here restores it. Errors are logged and not reported to the
     * caller.
     */
    public static void moveItem(Tuple tuple, Table fromTable, Table toTable) {
        try {
            // Delete from the source table
            fromTable.open();
            fromTable.delete(tuple.getKey());

            // Insert into the destination table
            toTable.open();
            toTable.insert(tuple);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to move item: " + tuple.getKey(), e);
        } finally {
            try {
                fromTable.close();
            } catch (Exception e) {}
            try {
                toTable.close();
            } catch (Exception e) {}
        }
    }

    /**
     * A key-only row carries just the new parent_folder_id, so the other columns of the stored row
     * are not rewritten.
     */
    public static void updateItemParent(Table targetTable, Tuple photo, long source) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemParent");
        }
        try {
            targetTable.open();
            Tuple t = targetTable.createNewRow(photo.getKey());
            t.setField(t.getColIndexOrThrow("parent_folder_id"), source);
            targetTable.update(t);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update item parent", e);
        } finally {
            try {
                targetTable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Two nulls are equal and a single null is not. Otherwise eight columns are compared, using
     * indices from the left tuple, so both tuples must share the same column layout; any other
     * column, such as guid or status, may differ and the tuples still count as the same.
     */
    public static boolean areTheSameTuple(Tuple leftTuple, Tuple rightTuple) {
        if (leftTuple == null && rightTuple == null) {
            return true;
        }
        if (leftTuple == null || rightTuple == null) {
            return false;
        }
        int thumbPathColIndex = leftTuple.getColIndexOrThrow("thumbnail_path");
        int previewPathColIndex = leftTuple.getColIndexOrThrow("preview_path");
        int itemPathColIndex = leftTuple.getColIndexOrThrow("item_path");
        int nameColIndex = leftTuple.getColIndexOrThrow("name");
        int sizeColIndex = leftTuple.getColIndexOrThrow("size");
        int mimeColIndex = leftTuple.getColIndexOrThrow("mime");
        int itemRemoteUrlColIndex = leftTuple.getColIndexOrThrow("item_remote_url");
        int exportedColIndex = leftTuple.getColIndexOrThrow("exported");

        return !isDifferent(
                leftTuple.getStringField(thumbPathColIndex), rightTuple.getStringField(thumbPathColIndex)) &&
               !isDifferent(
                leftTuple.getStringField(previewPathColIndex), rightTuple.getStringField(previewPathColIndex)) &&
               !isDifferent(
                leftTuple.getStringField(itemPathColIndex), rightTuple.getStringField(itemPathColIndex)) &&
               !isDifferent(
                leftTuple.getStringField(nameColIndex), rightTuple.getStringField(nameColIndex)) &&
               !isDifferent(
                leftTuple.getLongField(sizeColIndex), rightTuple.getLongField(sizeColIndex)) &&
               !isDifferent(
                leftTuple.getStringFieldOrNullIfUndefined(mimeColIndex), rightTuple.getStringFieldOrNullIfUndefined(mimeColIndex)) &&
                !isDifferent(
                        leftTuple.getStringFieldOrNullIfUndefined(itemRemoteUrlColIndex), rightTuple.getStringFieldOrNullIfUndefined(itemRemoteUrlColIndex)) &&
                !isDifferent(
                        leftTuple.getStringFieldOrNullIfUndefined(exportedColIndex), rightTuple.getStringFieldOrNullIfUndefined(exportedColIndex));
    }

    /**
     * The comparison is symmetric: "a" against null is different through equals, null against "a"
     * through the second check, and two nulls are equal.
     */
    private static boolean isDifferent(String left, String right) {
        if (left == null && right == null) {
            return false;
        }
        if (left == null) {
            return true;
        }
        return !left.equals(right);
    }

    /**
     * Values are compared numerically after the null checks, so two Long objects holding 5 count
     * as equal.
     */
    private static boolean isDifferent(Long left, Long right) {
        if (left == null && right == null) {
            return false;
        }
        if (left == null || right == null) {
            return true;
        }
        return left.longValue()!=right.longValue();
    }

    /**
     * Gets the GUID of the specified Item from it's LUID.
     *
     * @param itemId the LUID of the item to query.
     * @return the GUID or null if the it does not exist.
     */
    public static String getGuidFromLuid(Long itemId, Table table) {
        // Null means either no row for the id or a row whose guid is undefined; the caller cannot
        // tell these two cases apart.
        Vector<Long> v = new Vector<Long>(1);
        v.add(itemId);
        Vector<String> guids = getGuidsFromLuids(v, table);
        if (guids == null || guids.isEmpty()) {
            return null;
        }
        return guids.get(0);
    }

    /**
     * Gets the GUIDs of the specified Item from it's LUID.
     *
     * @param itemId the LUID of the item to query.
     * @return the GUIDs, empty if the item does not exist.
     */
    public static Vector<String> getGuidsFromLuid(Long itemId, Table table) {
        Vector<Long> v = new Vector<Long>(1);
        v.add(itemId);
        return getGuidsFromLuids(v, table);
    }

    /**
     * Gets the GUIDs corresponding to the LUIDs. The guids returned keep the
     * same order of the LUIDs.
     *
     * @param itemsId the LUIDs of the items to query.
     * @return the GUIDs vector; it may have null items for items without a guid,
     *         while items that cannot be found are skipped.
     */
    public static Vector<String> getGuidsFromLuids(Vector<Long> itemsId, Table table) {
        // Each id costs one retrieveItemTuple call, which opens and closes the table. Missing ids
        // are dropped, so positions can shift: ids [5, 7, 9] with 7 missing give two guids, for 5
        // and 9, at indices 0 and 1. Undefined guids are kept as null entries.
        int count = itemsId.size();
        Vector<String> guids = new Vector<String>(count);

        int colGuidIndex = table.getColIndexOrThrow("guid");

        for (Long itemId : itemsId) {
            Tuple item = retrieveItemTuple(itemId, table);
            if (item == null) {
                Log.info(TAG_LOG, "null tuple, skipping");
                continue;
            }
            String guid = item.getStringFieldOrNullIfUndefined(colGuidIndex);
            if (guids != null) {
                guids.add(guid);
            }
        }

        return guids;
    }

    /**
     * Unlike the Vector overload, null or empty guids are dropped as well. Callers passing a
     * Vector<Long> get the Vector overload, because it is the more specific match.
     */
    public static List<String> getGuidsFromLuids(List<Long> media, Table table) {
        List<String> guids = new ArrayList<String>();
        int colGuidIndex = table.getColIndexOrThrow("guid");
        String guid = null;

        for (Long luid : media) {
            Tuple mediaTuple = MediaMetadataUtils.retrieveItemTuple(luid, table);
            if (mediaTuple == null) {
                Log.info(TAG_LOG, "null tuple, skipping");
                continue;
            }
            guid = mediaTuple.getStringFieldOrNullIfUndefined(colGuidIndex);

            if (StringUtil.isNotNullNorEmpty(guid)) {
                guids.add(guid);
            }
        }
        return guids;
    }


    /**
     * Gets the LUID of the specified Item from it's GUID.
     *
     * @param itemGuid the GUID of the item to query.
     * @return the LUID or null if the it does not exist. If guid points to more than one item
     * then the first one found is returned.
     */
    public static Long getLuidFromGuid(String itemGuid, Table table) {
        Vector<String> v = new Vector<String>();
        v.add(itemGuid);
        List<Long> luids = getLuidsFromGuids(v, table);
        if (luids.isEmpty()) {
            return null;
        }

        return luids.get(0);
    }

    /**
     * Gets the LUIDs corresponding to the GUIDs. The luids returned keep the
     * same order of the GUIDs.
     *
     * @param guids the GUIDs of the items to query.
     * @return the LUIDs vector; GUIDs without a matching item are skipped
     */
    public static List<Long> getLuidsFromGuids(List<String> guids, Table table) {
        // Each guid is resolved through getItemFromGuid, which opens and closes neither the table
        // nor anything else but the query result; only the first matching row per guid is used.
        Vector<Long> luids = new Vector<Long>(guids.size());

        int colIdIndex = table.getColIndexOrThrow("id");

        for (String guid : guids) {
            Tuple item = getItemFromGuid(guid, table);
            if (item != null) {
                Long id = item.getLongField(colIdIndex);
                luids.add(id);
            }
        }

        return luids;
    }

    /*
     * Check if the given item originates from OneMediaHub (no origin or "omh" origin)
     *
     * @param item, item to check
     * @return true if the item is a OneMediaHub item
     */
    public static boolean isOneMediaHubItem(Tuple item) {
        // A missing, empty or "omh" origin counts as this kind of item, and an
        // IllegalArgumentException from the column lookup also gives true.
        try {
            String origin = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin"));
            return StringUtil.isNullOrEmpty(origin) || "omh".equals(origin);
        } catch (IllegalArgumentException ex) {
            // if the column ORIGIN is missing we consider it as an OMH item
            return true;
        }
    }

    public static boolean isFacebookItem(Tuple item) {
        return originHandler("facebook", item);
    }

    public static boolean isDropboxItem(Tuple item) {
        return originHandler("dropbox", item);
    }

    public static boolean isGmailItem(Tuple item) {
        return originHandler("gmail", item);
    }

    public static boolean isInstagramItem(Tuple item) {
        return originHandler("instagram", item);
    }

    /**
     * The match is exact and case-sensitive; an undefined origin gives false, and so does an
     * IllegalArgumentException from the column lookup, the opposite default from
     * isOneMediaHubItem.
     */
    public static boolean originHandler(String origin, Tuple item) {
        try {
            return origin.equals(item.getStringFieldOrNullIfUndefined(
                    item.getColIndexOrThrow("origin")));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Stops at the first local-only item; an id with no row yields a null tuple, which
     * isLocalOnlyItem treats as false.
     */
    public static boolean containsLocalOnlyItems(Collection<Long> itemsIds, Table table) {
        if(itemsIds == null || table == null) {
            return false;
        }
        for (Long id : itemsIds) {
            Tuple item = retrieveItemTuple(id, table);
            if(isLocalOnlyItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The numeric guid is matched as its decimal string, e.g. 42 becomes "42".
     */
    public static Tuple getItemFromGuid(long guid, Table table) {
        return getItemFromGuid(String.valueOf(guid), table);
    }

    /**
     * Returns the first row with this guid, or null when none exists or the query throws an
     * IOException. The table is neither opened nor closed here; only the query result is closed.
     */
    public static Tuple getItemFromGuid(String guid, Table table) {
        QueryResult queryResult = null;
        try {
            QueryFilter f = table.createQueryFilter();
            int col = table.getColIndexOrThrow("guid");
            f.addValueFilter(col, true, 0, guid);

            queryResult = table.query(f);
            if (queryResult.hasMoreElements()) {
                return queryResult.nextElement();
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, String.format("Unable to get item id for this item:%s", guid), e);
        } finally {
            if (queryResult != null) {
                queryResult.close();
            }
        }
        return null;
    }

    /**
     * Any one of the four columns being non-empty is enough; a column the tuple lacks counts as
     * empty.
     */
    public static boolean hasThumbnailOrPreview(Tuple item) {
        return hasStringField(item, "thumbnail_path") ||
                hasStringField(item, "preview_path") ||
                hasStringField(item, "preview_remote_url") ||
                hasStringField(item, "thumbnail_remote_url");
    }

    /**
     * Any exception from the lookup, including a missing column, is treated as no value.
     */
    private static boolean hasStringField(Tuple item, String columnName) {
        try {
            return StringUtil.isNotNullNorEmpty(item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow(columnName)));
        } catch (Exception ex) {
            // the column doesn't exist
        }
        return false;
    }

    public static String getFilename(Tuple item) {
        return getItemStringValue("name", item);
    }

    public static long getCreationDate(Tuple item) {
        return getItemLongValue("creation_date", item);
    }

    /**
     * The fallback runs only when item_path is null; an item whose item_path was set to "" by
     * restoreItemToRemote returns "" rather than its preview path.
     */
    public static String getItemOrPreviewPath(Tuple tuple) {
        String filePath = getItemPath(tuple);
        if (filePath == null) {
            filePath = getItemPreviewPath(tuple);
        }
        return filePath;
    }

    /**
     * A tuple with no owner counts as owned by the current user; otherwise the owner must equal
     * the profile's user id exactly, so a null user id never matches a stored owner.
     */
    public static boolean isCurrentUserTheOwner(Tuple item) {
        if (item == null) {
            return false;
        }
        String userId = Controller.getInstance().getConfiguration().getProfileModel().getUserid();
        String ownerId = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("owner"));
        if(ownerId == null) {
            // a tuple without owner is considered owned by the current user
            return true;
        }
        return ownerId.equals(userId);
    }

    /**
     * Only the guid column is queried, and rows with an empty or undefined guid are skipped. Any
     * exception is logged and the guids gathered so far are returned. The table is opened here,
     * but the finally closes only the query result.
     */
    public static ArrayList<String> getAllItemsGuids(Table table) {
        ArrayList<String> guids = new ArrayList<String>();
        QueryResult queryResult = null;

        try {
            // get all the media in the table setting only the guid column as projection
            table.open();
            queryResult = table.query(new String[]{"guid"},null,null,null,null,null,null,null,null,true);

            if(queryResult != null) {
                while(queryResult.hasMoreElements()) {

                    Tuple mediaTuple = queryResult.nextElement();
                    String guid = getItemGuid(mediaTuple);
                    if(StringUtil.isNotNullNorEmpty(guid)) {
                        guids.add(guid);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot retrieve items guids", e);
        } finally {
            if(queryResult != null) {
                queryResult.close();
            }
        }
        return guids;
    }

    public static int getRefreshableId(Tuple tuple) {
        // "picture" and "video" map to the gallery id and "audio" to the music id; any other media
        // type, including null, falls through to the files id.
        if ("picture".equals(getMediaMetadataType(tuple)) || "video".equals(getMediaMetadataType(tuple))) {
            return RefreshablePluginManager.GALLERY_ID;
        } else if ("audio".equals(getMediaMetadataType(tuple))) {
            return RefreshablePluginManager.MUSIC_ID;
        } else  {
            return RefreshablePluginManager.FILES_ID;
        }
    }
}
