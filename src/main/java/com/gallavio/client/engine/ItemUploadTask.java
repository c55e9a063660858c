/*
 * Uploads the file of one stored item to the server and records the result in the item's row of
 * the metadata table. run looks the item up again, checks that its file exists, then calls upload,
 * which builds the request URL, streams the file through ProgressInputStream and returns the
 * server's JSON answer. run then either stores a server error as an upload status or error code,
 * or hands the answer's data to updateUploadedItem. cancel runs on another thread and shares the
 * volatile cancelled flag and connection with the running upload. onTaskCompleted reports
 * lastErrorCode and the stored status, so it is only meaningful after run has returned.
 */
package com.gallavio.client.engine;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the content of one local item to the server:
 * POST /sapi/upload/&lt;media type&gt;?action=upload&amp;name=..&amp;creationdate=.. with the raw bytes.
 * On success the item gets its server id, remote URL and upload status; on failure lastErrorCode
 * says why (1001 network, 1002 cloud storage full, 1004 cancelled, 1000 other).
 */
public class ItemUploadTask extends BasicTask implements CancellableTask, SapiHandler.SapiQueryListener {

    private static final String TAG_LOG = ItemUploadTask.class.getSimpleName();

    /**
     * Means the last run ended without a recorded failure; run sets it back at its start, so a
     * rerun of the same task does not carry the previous code.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_STORAGE_FULL = 1002;
    public static final int ERROR_CODE_CANCELLED = 1004;

    /**
     * Key of the item in metadata; the item is read again through getItem at each step, so changes
     * and removals made during the upload are seen.
     */
    protected final Long itemId;
    protected final Table metadata;
    protected final Table excludedMetadata;
    protected final Controller controller;
    protected SyncSource syncSource;

    /**
     * Length of the file when run starts; it is sent as the request length and passed to
     * queryStarted.
     */
    protected long targetSize;
    protected int lastErrorCode = ERROR_CODE_NONE;

    /**
     * Volatile because cancel is called from a thread other than the one in run; read by
     * ProgressInputStream before each chunk and by run's catch block.
     */
    private volatile boolean cancelled = false;
    /**
     * The connection of the running upload, or null while none is open, after the whole file was
     * read, or after run ended; cancel cuts off only what this holds.
     */
    private volatile HttpConnectionAdapter connection;

    public ItemUploadTask(Long itemId, Table metadata, Table excludedMetadata, Controller controller) {
        this.itemId = itemId;
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
        this.controller = controller;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public Long getItemId() {
        return itemId;
    }

    /**
     * The item as it is stored now, or null when it was removed.
     */
    public Tuple getItem() {
        return MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
    }

    @Override
    public String getId() {
        return TAG_LOG + "-" + itemId;
    }

    @Override
    public void cancel() {
        // The flag is set first so the next read throws even if the connection is not yet
        // published; the field is copied to a local so the check and the call use the same object
        // while run may clear it.
        cancelled = true;
        HttpConnectionAdapter conn = connection;
        if (conn != null) {
            conn.cancelOperation();
        }
    }

    /**
     * True when the item fits in the free space of the cloud, as last known (no network call).
     */
    protected boolean fitsInTheCloud(long size) {
        AccountQuota quota = new AccountQuotaHandler(controller.getConfiguration()).getAccountQuotaWithoutConnection();
        // An unlimited or non-positive quota counts as room; otherwise, for example, 500 bytes
        // free and a 600 byte file gives false.
        if (quota.isUnlimited() || quota.getQuota() <= 0) {
            return true;
        }
        return size <= quota.getFree();
    }

    protected void onTaskStarted() {
        BusService.sendMessage(new UploadTaskMessage(ItemTaskMessage.STARTED, itemId, syncSource));
    }

    protected void onTaskCompleted() {
        UploadTaskMessage message = new UploadTaskMessage(ItemTaskMessage.ENDED, itemId, syncSource);
        message.setErrorCode(lastErrorCode);
        message.setCancelled(cancelled);
        Tuple item = getItem();
        if (item != null) {
            // Read from the table after run, so it holds what run or updateUploadedItem stored;
            // when the item was removed the message keeps the default status 0.
            Long status = MediaMetadataUtils.getItemLongValue("upload_content_status", item);
            message.setUploadStatus(status != null ? status : MediaMetadata.ITEM_NOT_UPLOADED);
        }
        BusService.sendMessage(message);
    }

    @Override
    public void run() {
        lastErrorCode = ERROR_CODE_NONE;
        Tuple item = getItem();
        // The item may have been removed between scheduling and running.
        if (item == null) {
            Log.error(TAG_LOG, "Cannot upload item " + itemId + ": not found");
            lastErrorCode = ERROR_CODE_GENERIC;
            return;
        }
        File file = new File(MediaMetadataUtils.getItemPath(item));
        if (!file.exists()) {
            Log.error(TAG_LOG, "Cannot upload item " + itemId + ": no file " + file);
            lastErrorCode = ERROR_CODE_GENERIC;
            return;
        }
        targetSize = file.length();
        String mediaType = MediaMetadataUtils.getMediaMetadataType(item);
        try {
            JSONObject response = upload(file, item, mediaType);
            // Both a JSON error from the server and the error built by upload for HTTP 402 or 413
            // arrive here.
            if (response.has("error")) {
                String code = response.getJSONObject("error").optString("code");
                Log.error(TAG_LOG, "Upload of item " + itemId + " refused: " + code);
                Long uploadStatus = MediaMetadataUtils.getUploadStatusFromSapiErrorCode(code);
                // A code that maps to an item status is stored on the item and leaves
                // lastErrorCode at ERROR_CODE_NONE; any other code becomes storage full for
                // MED-1007 or generic.
                if (uploadStatus != null) {
                    MediaMetadataUtils.updateItemValue(item, "upload_content_status", uploadStatus, metadata);
                    return;
                }
                lastErrorCode = "MED-1007".equals(code) ? ERROR_CODE_STORAGE_FULL : ERROR_CODE_GENERIC;
                return;
            }
            updateUploadedItem(response.getJSONObject("data"));
            Log.info(TAG_LOG, "Item " + itemId + " uploaded");
        } catch (Exception e) {
            // Cancelling makes the stream throw an IOException, so the flag is checked first or a
            // cancel would be reported as a network error.
            if (cancelled) {
                lastErrorCode = ERROR_CODE_CANCELLED;
            } else {
                Log.error(TAG_LOG, "Upload of item " + itemId + " failed", e);
                lastErrorCode = e instanceof IOException ? ERROR_CODE_NETWORK : ERROR_CODE_GENERIC;
            }
        } finally {
            // Cleared here as well so a cancel after run ends does not act on a closed connection.
            connection = null;
        }
    }

    private JSONObject upload(File file, Tuple item, String mediaType) throws Exception {
        Configuration configuration = controller.getConfiguration();
        // For mediaType "picture" this gives base + "/sapi/upload/picture?action=upload&name=" +
        // the encoded file name, then optional creationdate (the stored long) and id parameters.
        StringBuilder url = new StringBuilder(configuration.getBaseServerAddress())
                .append("/sapi/upload/").append(mediaType)
                .append("?action=upload&name=").append(StringUtil.encodeURLString(file.getName()));
        Long creationDate = MediaMetadataUtils.getItemLongValue("creation_date", item);
        if (creationDate != null) {
            url.append("&creationdate=").append(creationDate);
        }
        String guid = MediaMetadataUtils.getItemGuid(item);
        if (StringUtil.isNotNullNorEmpty(guid)) {
            // The content of an item the server already has is replaced
            url.append("&id=").append(guid);
        }

        HttpConnectionAdapter conn = new ConfigurationBasedHttpConnectionFactory(configuration,
                controller.getCustomization()).createHttpConnectionForSapi();
        // Published before open, so cancel can cut off the request at any point while the file is
        // being sent.
        connection = conn;
        InputStream is = new ProgressInputStream(file);
        try {
            conn.open(url.toString());
            conn.setRequestMethod("POST");
            String mime = MediaMetadataUtils.getItemStringValue("mime", item);
            conn.setRequestHeader("Content-Type", StringUtil.isNotNullNorEmpty(mime) ? mime : "binary/octet-stream");
            // The listener methods of this class are empty; a subclass can override them to follow
            // the upload.
            queryStarted(targetSize);
            conn.execute(is, targetSize);
            int code = conn.getResponseCode();
            // Both codes are turned into the same shape as a server error with code MED-1007, so
            // run handles them like that server answer.
            if (code == 402 || code == 413) {
                JSONObject error = new JSONObject();
                error.put("code", "MED-1007");
                return new JSONObject().put("error", error);
            }
            // Any other non-2xx answer, for example 500, becomes an IOException, which run records
            // as ERROR_CODE_NETWORK unless the task was cancelled.
            if (code < 200 || code >= 300) {
                throw new IOException("Upload answered HTTP " + code);
            }
            // The whole answer is read into memory and parsed as UTF-8 JSON; text that is not JSON
            // makes the constructor throw, and run records a failure.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream in = conn.openInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return new JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } finally {
            // Runs on success and on failure: queryEnded always pairs with queryStarted once the
            // request got that far, and a failure to close the file does not hide the upload's
            // outcome.
            queryEnded();
            try {
                is.close();
            } catch (IOException e) {
                // ignored
            }
            conn.close();
        }
    }

    /**
     * Stores what the server says about the uploaded item: its id, remote URL and upload status.
     */
    private void updateUploadedItem(JSONObject data) throws Exception {
        // The item may have been removed while uploading; then nothing is stored and run still
        // logs success.
        Tuple item = getItem();
        if (item == null) {
            return;
        }
        // getString throws when the answer has no id, and run then records a failure.
        item.setField(item.getColIndexOrThrow("guid"), data.getString("id"));
        if (data.has("url")) {
            item.setField(item.getColIndexOrThrow("item_remote_url"), data.getString("url"));
        }
        item.setField(item.getColIndexOrThrow("upload_content_status"), getUploadStatus(data.optString("status")));
        // Marks the content as matching the server; the single updateItem call writes all four
        // fields together.
        item.setField(item.getColIndexOrThrow("dirty_content"), 0L);
        MediaMetadataUtils.updateItem(item, metadata);
    }

    /**
     * U uploaded, V validating, A async upload running, F async upload failed, X infected.
     */
    private long getUploadStatus(String status) {
        // optString gives "" for a missing status, which falls through to completely uploaded, as
        // does any unknown letter.
        if ("V".equals(status)) {
            return MediaMetadata.ITEM_NOT_YET_VALIDATED;
        } else if ("A".equals(status)) {
            return MediaMetadata.ITEM_ASYNC_UPLOAD_IN_PROGRESS;
        } else if ("F".equals(status)) {
            return MediaMetadata.ITEM_ASYNC_UPLOAD_FAILED;
        } else if ("X".equals(status)) {
            return MediaMetadata.ITEM_INFECTED;
        }
        return MediaMetadata.ITEM_COMPLETELY_UPLOADED;
    }

    @Override
    public void queryStarted(long bytesToSend) {
    }

    @Override
    public void queryProgress(long bytesSent) {
    }

    @Override
    public void queryEnded() {
    }

    /**
     * Feeds the file to the connection, counts the bytes read and turns a cancel into an
     * IOException at the next read.
     */
    private class ProgressInputStream extends FilterInputStream {
        private final File file;
        /**
         * Bytes read since the stream was opened or last reset.
         */
        private long sent = 0;

        ProgressInputStream(File file) throws IOException {
            super(new FileInputStream(file));
            this.file = file;
        }

        /**
         * The connection resets the stream before each send: a request sent again (after a new
         * login) reads the file again from its start.
         */
        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public synchronized void reset() throws IOException {
            // A FileInputStream cannot rewind, so the file is reopened; any mark position is
            // ignored and progress restarts from 0.
            in.close();
            in = new FileInputStream(file);
            sent = 0;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Checked before each chunk, so a cancel stops the send within one buffer.
            if (cancelled) {
                throw new IOException("Upload cancelled");
            }
            int read = super.read(b, off, len);
            // A read of 0 bytes neither counts as progress nor ends the send.
            if (read > 0) {
                sent += read;
                queryProgress(sent);
            } else if (read < 0) {
                // All sent: a cancel no longer cuts off the server's answer
                connection = null;
            }
            return read;
        }
    }
}
