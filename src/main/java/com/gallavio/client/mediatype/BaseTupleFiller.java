/*
 * Copies a server item's metadata, a MediaJSONObject carried by a MediaSyncItem, into a local
 * storage Tuple by running a fixed sequence of private setters, each of which looks up its own
 * column indexes by name. populateTupleWithMetadata fills the full row. It treats a null local
 * tuple as a new item that gets default flags and empty paths, while an existing local tuple
 * drives dirty detection by etag or size. populateTupleTemporaryInfoWithMetadata only refreshes
 * the remote URL and the thumbnail or preview paths, and it keeps paths that already point at
 * local files. Preferred thumbnail and preview dimensions are read once from MediaUtils and decide
 * which server thumbnail etags and URLs are picked.
 */
package com.gallavio.client.mediatype;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.source.ExportsInfoHandler;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Dimension;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailsUtil;

import java.util.Hashtable;

/**
 * An item tuple filler helper for the common and basic {@link Tuple} fields.
 */
public class BaseTupleFiller implements TupleFiller {

    /**
     * May be null; setOtherFields then stores -1 as the parent folder id.
     */
    private final Folders folders;

    /**
     * Captured at construction and passed to ThumbnailsUtil for every etag and URL lookup.
     */
    protected final Dimension preferredThumbDimension;
    protected final Dimension preferredPreviewDimension;

    /**
     * Constructs a new instance with the given {@link Folders} and
     * {@link MediaUtils}.
     *
     * @param folders used to retrieve folder IDs
     * @param mediaUtils used to retrieve preferred image dimensions
     */
    public BaseTupleFiller(Folders folders, MediaUtils mediaUtils) {
        this.folders = folders;
        preferredThumbDimension = mediaUtils.getPreferredThumbnailDimension();
        preferredPreviewDimension = mediaUtils.getPreferredPreviewDimension();
    }

    /** {@inheritDoc} */
    @Override
    public void populateTupleWithMetadata(final Tuple data,
                                          final Tuple localTuple,
                                          final MediaSyncItem mediaSyncItem) {
        MediaJSONObject mediaJSONObject = mediaSyncItem.getMediaJSONObject();

        // The setters run in this order and stop at the first exception. An unknown remote status
        // throws from setStatusFields, which leaves data filled only by the earlier setters and
        // skips setOtherFields.
        setMainFields(data, mediaJSONObject, mediaSyncItem);
        setFlagFields(data, localTuple);
        setEtagFields(data, localTuple, mediaJSONObject);
        setUrlFields(data, mediaJSONObject);
        setDataFields(data, mediaJSONObject);
        setStatusFields(data, mediaJSONObject);
        setOtherFields(data, mediaJSONObject);
    }

    /** {@inheritDoc} */
    @Override
    public TranscodedVersion populateTupleTemporaryInfoWithMetadata(
            Tuple metadata,
            Tuple localMetadata,
            MediaSyncItem mediaSyncItem) {
        MediaJSONObject jsonObject = mediaSyncItem.getMediaJSONObject();
        // The version is derived from the JSON before any field is written and is returned
        // unchanged; the tuple edits below are side effects.
        TranscodedVersion localVersion = TranscodedVersion.from(jsonObject);

        String itemUrl = StringUtil.composeUrl(jsonObject.getServerUrl(), jsonObject.getUrl());

        String[] thumbUrlResult = getThumbUrls(jsonObject);

        int thumbColIdx = metadata.getColIndexOrThrow("thumbnail_path");
        int previewColIdx = metadata.getColIndexOrThrow("preview_path");

        // Column indexes come from metadata and are reused on localMetadata, so both tuples must
        // share one column layout.
        String currentLocalThumbPath = localMetadata != null ?
                localMetadata.getStringFieldOrNullIfUndefined(thumbColIdx) : null;
        if (!isLocalUrl(currentLocalThumbPath)) {
            if (thumbUrlResult[0] != null) {
                metadata.setField(thumbColIdx, thumbUrlResult[0]);
            } else {
                metadata.setField(thumbColIdx, "");
            }
        }

        String currentLocalPreviewPath = localMetadata != null ?
                localMetadata.getStringFieldOrNullIfUndefined(previewColIdx) : null;
        if (!isLocalUrl(currentLocalPreviewPath)) {
            if (thumbUrlResult[1] != null) {
                metadata.setField(previewColIdx, thumbUrlResult[1]);
            } else {
                metadata.setField(previewColIdx, "");
            }
        }

        // item_remote_url is always rewritten, whatever the local paths hold.
        int itemRemoteUrlColumn = metadata.getColIndexOrThrow("item_remote_url");
        metadata.setField(itemRemoteUrlColumn, itemUrl);

        return localVersion;
    }

    /** Fills in the tuple fields that represent the normally populated fields of the item.
     *
     * @param data an empty tuple to be filled with the item properties
     *             from the metadata of the corresponding item
     * @param mediaJSONObject the item metadata
     * @param mediaSyncItem SyncItem object with all the necessary data
     */
    private void setMainFields(Tuple data, MediaJSONObject mediaJSONObject,
                               MediaSyncItem mediaSyncItem) {

        int nameIdx = data.getColIndexOrThrow("name");
        int guidIdx = data.getColIndexOrThrow("guid");
        int mimeIdx = data.getColIndexOrThrow("mime");
        int sizeIdx = data.getColIndexOrThrow("size");

        String name = mediaJSONObject.getName();
        String guid = mediaSyncItem.getGuid();
        String mime = mediaJSONObject.getMimetype();
        long size = mediaJSONObject.getSize();

        data.setField(nameIdx, name);

        // A null guid leaves whatever the guid column already holds in data.
        if (guid != null) {
            data.setField(guidIdx, guid);
        }

        data.setField(mimeIdx, mime);
        data.setField(sizeIdx, size);
    }

    /**
     * Only a new item gets defaults: synchronized is 1, and deleted, dirty and dirty_content are
     * 0. For an existing item these columns are left untouched in data.
     */
    private void setFlagFields(Tuple data, Tuple localData) {
        // Check if it's a new or existing item.
        if (localData == null) {
            // Item is new locally, set the default values
            int synchronizedIdx = data.getColIndexOrThrow("synchronized");
            int deletedIdx = data.getColIndexOrThrow("deleted");
            int dirtyContentIdx = data.getColIndexOrThrow("dirty_content");
            int dirtyIdx = data.getColIndexOrThrow("dirty");

            data.setField(synchronizedIdx, 1L);
            data.setField(deletedIdx, 0L);
            data.setField(dirtyIdx, 0L);
            data.setField(dirtyContentIdx, 0L);
        }
        // Item exists, don't touch these fields
    }

    /**
     * Writes the etag columns and item_remote_dirty, and empties the cached paths that changed
     * server etags make stale. Indexes looked up on data are reused on localData, so both must
     * share one column layout.
     */
    private void setEtagFields(Tuple data, Tuple localData, MediaJSONObject jsonObject) {
        int sizeIdx = data.getColIndexOrThrow("size");
        long size = jsonObject.getSize();
        int etagIdx = data.getColIndexOrThrow("item_etag");
        int itemRemoteDirtyIdx = data.getColIndexOrThrow("item_remote_dirty");
        int thumbnailEtagIdx = data.getColIndexOrThrow("thumbnail_etag");

        int previewEtagIdx = data.getColIndexOrThrow("preview_etag");
        int itemPathIdx = data.getColIndexOrThrow("item_path");
        int thumbnailPathIdx = data.getColIndexOrThrow("thumbnail_path");
        int previewPathIdx = data.getColIndexOrThrow("preview_path");

        String etag = null;
        String localEtag = null;
        String thumbnailEtag = null;
        String localThumbnailEtag = null;
        String previewEtag = null;
        String localPreviewEtag = null;

        if (localData != null) {
            localEtag = localData.getStringFieldOrNullIfUndefined(etagIdx);
            localThumbnailEtag = localData.getStringFieldOrNullIfUndefined(thumbnailEtagIdx);
            localPreviewEtag = localData.getStringFieldOrNullIfUndefined(previewEtagIdx);
        }

        String[] thumbEtagResult = getThumbEtags(jsonObject);

        etag = jsonObject.getEtag();
        thumbnailEtag = thumbEtagResult[0];
        previewEtag = thumbEtagResult[1];

        boolean thumbnailIsNew = false;
        boolean previewIsNew = false;

        // 0 = remote is synced, 1 = remote is dirty
        long remoteDirty = 0L;
        // Both etags present decide the result, so "a" against "b" gives 1. Otherwise an existing
        // item compares sizes, so local 100 against remote 100 gives 0. A new item, or one with no
        // stored size, stays at 0.
        if (etag != null && localEtag != null) {
            remoteDirty = etag.equals(localEtag) ? 0L : 1L;
        } else if (localData != null) {
            // check also the size
            Long localSize = localData.getLongFieldOrNullIfUndefined(sizeIdx);
            if (localSize != null) {
                remoteDirty = (localSize.longValue() == size) ? 0L : 1L;
            }
        }

        // A thumbnail or preview counts as changed only when both the old and the new etag exist
        // and differ; a missing etag on either side never empties its path.
        if (thumbnailEtag != null && localThumbnailEtag != null) {
            thumbnailIsNew = !thumbnailEtag.equals(localThumbnailEtag);
        }

        if (previewEtag != null && localPreviewEtag != null) {
            previewIsNew = !previewEtag.equals(localPreviewEtag);
        }

        // save etag data
        data.setField(etagIdx, etag);
        // Etags are written even when the server sent none, with null passed to setField.
        data.setField(thumbnailEtagIdx, thumbnailEtag);
        data.setField(previewEtagIdx, previewEtag);

        data.setField(itemRemoteDirtyIdx, remoteDirty);

        // A new item starts with empty item, thumbnail and preview paths. An existing item has
        // only its thumbnail or preview path emptied, and only when that etag changed.
        if (localData == null) {
            data.setField(itemPathIdx, "");
            data.setField(thumbnailPathIdx, "");
            data.setField(previewPathIdx, "");
        } else {
            if (thumbnailIsNew) {
                data.setField(thumbnailPathIdx, "");
            }

            if (previewIsNew) {
                data.setField(previewPathIdx, "");
            }
        }
    }

    /**
     * Copies the server's dates and upload time as longs, with no conversion.
     */
    private void setDataFields(Tuple data, MediaJSONObject jsonObject) {
        int creationDateIdx = data.getColIndexOrThrow("creation_date");
        int modificationDateIdx = data.getColIndexOrThrow("modification_date");
        int lastModifiedIdx = data.getColIndexOrThrow("last_modified");
        int lastUpdateIdx = data.getColIndexOrThrow("remote_last_update");
        int uploadedIdx = data.getColIndexOrThrow("uploaded");

        long creationDate = jsonObject.getCreationDate();
        long modificationDate = jsonObject.getModificationDate();
        long lastModified = jsonObject.getLastModifiedDate();
        long uploaded = jsonObject.getUploaded();

        data.setField(creationDateIdx, creationDate);
        data.setField(modificationDateIdx, modificationDate);
        data.setField(lastModifiedIdx, lastModified);
        // remote_last_update gets the same last-modified value as last_modified.
        data.setField(lastUpdateIdx, lastModified);
        data.setField(uploadedIdx, uploaded);
    }

    /**
     * Writes the item URL, composed from the server base URL and the item URL, plus the thumbnail
     * and preview URLs chosen for the preferred dimensions, either of which may be null.
     */
    private void setUrlFields(Tuple data, MediaJSONObject jsonObject) {
        int itemRemoteUrlIdx = data.getColIndexOrThrow("item_remote_url");
        int thumbnailRemoteUrlIdx =
                data.getColIndexOrThrow("thumbnail_remote_url");
        int previewRemoteUrlIdx =
                data.getColIndexOrThrow("preview_remote_url");

        // Compose URL
        String[] thumbUrlResult = getThumbUrls(jsonObject);

        String itemUrl = StringUtil.composeUrl(jsonObject.getServerUrl(), jsonObject.getUrl());
        String thumbnailUrl = thumbUrlResult[0];
        String previewUrl = thumbUrlResult[1];

        data.setField(itemRemoteUrlIdx, itemUrl);
        data.setField(thumbnailRemoteUrlIdx, thumbnailUrl);
        data.setField(previewRemoteUrlIdx, previewUrl);
    }

    /**
     * Maps the one-letter remote status to a numeric upload_content_status: null, empty or "U"
     * gives 2, "V" gives 4, "A" gives 8, "C" gives 6, "I" gives 5 and "F" gives 9. Any other
     * string, such as "X", throws IllegalArgumentException.
     */
    private void setStatusFields(Tuple data, MediaJSONObject jsonObject) {
        int uploadContentStatusColumnIndex =
                data.getColIndexOrThrow("upload_content_status");

        long uploadStatus;
        String tempStatus = jsonObject.getStatus();

        // Map the remote status code to the local upload content status
        if (StringUtil.isNullOrEmpty(tempStatus) || "U".equals(tempStatus)) {
            uploadStatus = 2L;
        } else if ("V".equals(tempStatus)) {
            uploadStatus = 4L;
        } else if ("A".equals(tempStatus)) {
            uploadStatus = 8L;
        } else if ("C".equals(tempStatus)) {
            uploadStatus = 6L;
        } else if ("I".equals(tempStatus)) {
            uploadStatus = 5L;
        } else if ("F".equals(tempStatus)) {
            uploadStatus = 9L;
        } else {
            // The exception is not caught here or in populateTupleWithMetadata, so it reaches the
            // caller.
            throw new IllegalArgumentException("Unknown status: " + tempStatus);
        }

        data.setField(uploadContentStatusColumnIndex, uploadStatus);
    }

    private void setOtherFields(Tuple data, MediaJSONObject jsonObject) {
        int exportsIdx = data.getColIndexOrThrow("exported");
        // The exported column holds the encoding of the export list together with the shared flag.
        data.setField(exportsIdx, ExportsInfoHandler.encode(jsonObject.getExports(),
                jsonObject.isShared()));

        // Update the parent folder id
        String folderGuid = jsonObject.getFolder();
        int parentFolderIdIdx = data.getColIndexOrThrow("parent_folder_id");
        // Without a folder guid or a Folders instance, the parent is stored as -1.
        if (StringUtil.isNotNullNorEmpty(folderGuid) && folders != null) {
            long parentFolderId = folders.retrieveFolderIdFromGuid(folderGuid);
            data.setField(parentFolderIdIdx, parentFolderId);
        } else {
            data.setField(parentFolderIdIdx, -1L);
        }

        try {
            // origin, favorite and owner are optional: an IllegalArgumentException from the lookup
            // or the write is swallowed, so tables lacking the column still fill.
            int originIdx = data.getColIndexOrThrow("origin");
            data.setField(originIdx, jsonObject.getOrigin());
        } catch (IllegalArgumentException e) {
            // Just ignore the origin attribute
        }

        // media_type
        int mediaTypeIdx = data.getColIndexOrThrow("media_type");
        // Unlike the optional columns around it, media_type is looked up without a catch, so a
        // table lacking it makes the whole fill fail.
        data.setField(mediaTypeIdx, jsonObject.getMediaType());

        // favorite
        long favorite = jsonObject.isFavorite() ? 1L : 0L;
        try {
            int favoriteIdx = data.getColIndexOrThrow("favorite");
            data.setField(favoriteIdx, favorite);
        } catch (IllegalArgumentException e) {
            // Just ignore the favorite attribute
        }

        // owner
        try {
            int ownerIdx = data.getColIndexOrThrow("owner");
            data.setField(ownerIdx, jsonObject.getOwner());
        } catch (IllegalArgumentException e) {
            // Just ignore the owner attribute
        }

        // thumbnail_aspect_ratio (gallery only), from the EXIF size the server reports; without one
        // it stays unset.
        Hashtable exifs = jsonObject.getExifs();
        // Width and height must both be numeric strings; a missing one makes Long.parseLong throw
        // NumberFormatException, which skips the column. Only a positive computed ratio is stored.
        if (exifs != null && data.containsColumn("thumbnail_aspect_ratio")) {
            try {
                long aspectRatio = ThumbnailCreationInfo.computeDatabaseAspectRatio(
                        Long.parseLong((String) exifs.get("width")), Long.parseLong((String) exifs.get("height")), false);
                if (aspectRatio > 0) {
                    data.setField(data.getColIndexOrThrow("thumbnail_aspect_ratio"), aspectRatio);
                }
            } catch (NumberFormatException e) {
                // No EXIF size: the aspect ratio is not stored
            }
        }
    }

    /**
     * Extracts the etags for the thumbnails from the given {@link MediaJSONObject}.
     *
     * @param jsonObject the given {@link MediaJSONObject}.
     * @return an array containing [0]-> thumbEtag and [1]-> previewEtag.
     */
    private String[] getThumbEtags(MediaJSONObject jsonObject) {
        // Compose ETag
        String[] etagResult = ThumbnailsUtil.extractThumbnailsEtag(jsonObject,
                preferredThumbDimension, preferredPreviewDimension);
        return etagResult;
    }

    /**
     * Extracts the urls for the thumbnails from the given {@link MediaJSONObject}.
     *
     * @param jsonObject the given {@link MediaJSONObject}.
     * @return an array containing [0]-> thumbUrl and [1]-> previewUrl.
     */
    private String[] getThumbUrls(MediaJSONObject jsonObject) {
        return ThumbnailsUtil.extractThumbnailsUrls(jsonObject, preferredThumbDimension, preferredPreviewDimension);
    }

    private boolean isLocalUrl(String url) {
        return (url != null &&
                (url.startsWith("file://") || url.startsWith("/")));
    }
}
