/*
 * Downloads one item's remote content to a local file and, on success, points the item's row at
 * that file. run looks the row up in the metadata table, checks the remote url and the free space,
 * and picks a file name that does not overwrite an existing file; HttpDownloader then writes the
 * file. Any failure only sets lastErrorCode and returns. cancel can be called from another thread
 * and stops the downloader. onTaskCompleted reads lastErrorCode, the cancelled flag and the file
 * path to build the ENDED bus message. Subclasses change the message type and what happens after
 * the file is written.
 */
package com.gallavio.client.engine;

import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the content of one remote item (its item_remote_url) into a local file, then records
 * the file as the item's local copy. On failure lastErrorCode says why (1001 network, 1004
 * cancelled, 1008 device storage full, 1000 other).
 */
public class ItemDownloadTask extends BasicTask implements CancellableTask, HttpDownloader.DownloadListener {

    private static final String TAG_LOG = ItemDownloadTask.class.getSimpleName();

    /**
     * Equal to ItemTaskMessage.NO_ERROR, so a completed message from a successful run reports
     * isFailed as false.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    public static final int ERROR_CODE_CANCELLED = 1004;
    public static final int ERROR_CODE_DEVICE_FULL = 1008;

    protected final String id;
    protected final String name;
    protected final Long size;
    protected final String type;
    protected final String uid;
    protected final Table metadata;
    protected final RefreshablePlugin refreshablePlugin;
    protected String downloadDirectory;
    protected SyncSource syncSource;

    /**
     * Starts as the item's known size, or 0 when that is null, and is replaced by the total the
     * downloader reports when the download starts.
     */
    protected long targetSize;
    protected int lastErrorCode = ERROR_CODE_NONE;

    private final HttpDownloader downloader = new HttpDownloader();
    /**
     * Volatile because cancel runs on a different thread from run, which reads the flag after the
     * downloader throws.
     */
    private volatile boolean cancelled = false;
    /**
     * Set only after the downloader returns without error; otherwise the ENDED message carries a
     * null name.
     */
    private String downloadedFile;

    /**
     * @param id the local id of the item
     * @param uid the server id of the item
     * @param downloadDirectory where the file goes; null for the default directory of its type
     */
    public ItemDownloadTask(String id, String name, Long size, String type, String uid, Table metadata,
                            RefreshablePlugin refreshablePlugin, String downloadDirectory) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.type = type;
        this.uid = uid;
        this.metadata = metadata;
        this.refreshablePlugin = refreshablePlugin;
        this.downloadDirectory = downloadDirectory;
        this.targetSize = size != null ? size : 0;
        // The task receives the downloader's start, progress and end callbacks itself.
        downloader.setDownloadListener(this);
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public void setDownloadDirectory(String downloadDirectory) {
        this.downloadDirectory = downloadDirectory;
    }

    public Long getItemId() {
        // The local id must be a decimal number, otherwise Long.valueOf throws
        // NumberFormatException.
        return Long.valueOf(id);
    }

    @Override
    public String getId() {
        // Prefixed with the runtime class name, so item 42 gives ItemDownloadTask-42 here and
        // ItemDownloadToGalleryTask-42 for the gallery subclass.
        return getClass().getSimpleName() + "-" + id;
    }

    @Override
    public void cancel() {
        // The flag is set before the downloader is stopped, so that if the download then fails
        // with an IOException, run records it as cancelled rather than as a network error.
        cancelled = true;
        downloader.cancel();
    }

    protected DownloadTaskMessage createMessage(int messageCode) {
        return new DownloadTaskMessage(messageCode, getItemId(), syncSource);
    }

    protected void onTaskStarted() {
        BusService.sendMessage(createMessage(ItemTaskMessage.STARTED));
    }

    protected void onTaskCompleted() {
        DownloadTaskMessage message = createMessage(ItemTaskMessage.ENDED);
        message.setErrorCode(lastErrorCode);
        message.setCancelled(cancelled);
        // Device full is derived from the error code, so it covers both the space check before the
        // download and an IOException with no usable space left.
        message.setDeviceFull(lastErrorCode == ERROR_CODE_DEVICE_FULL);
        message.setFullName(downloadedFile);
        BusService.sendMessage(message);
    }

    @Override
    public void run() {
        // Reset first so that a task run again does not report the error of its previous run.
        lastErrorCode = ERROR_CODE_NONE;
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null) {
            Log.error(TAG_LOG, "Cannot download item " + id + ": not found");
            lastErrorCode = ERROR_CODE_GENERIC;
            return;
        }
        String url = MediaMetadataUtils.getItemStringValue("item_remote_url", item);
        if (!MediaMetadataUtils.isRemoteURI(url)) {
            Log.error(TAG_LOG, "Cannot download item " + id + ": no remote url");
            lastErrorCode = ERROR_CODE_GENERIC;
            return;
        }
        File directory = getDirectory(item);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Checked only when the size is known; for example, a 10 MB item with 5 MB usable fails
        // here with ERROR_CODE_DEVICE_FULL before any byte is fetched.
        if (size != null && directory.getUsableSpace() < size) {
            Log.error(TAG_LOG, "Cannot download item " + id + ": device storage full");
            lastErrorCode = ERROR_CODE_DEVICE_FULL;
            return;
        }
        File file = getFreeFile(directory, name);
        try {
            downloader.download(url, file.getAbsolutePath());
            downloadedFile = file.getAbsolutePath();
            // The path and the remote dirty flag are set on the tuple and written in one update,
            // before the subclass hook runs on the finished file.
            item.setField(item.getColIndexOrThrow("item_path"), "file://" + downloadedFile);
            item.setField(item.getColIndexOrThrow("item_remote_dirty"), 0L);
            MediaMetadataUtils.updateItem(item, metadata);
            onFileDownloaded(file);
            Log.info(TAG_LOG, "Item " + id + " downloaded to " + downloadedFile);
        } catch (IOException e) {
            // The order matters: a cancel wins over everything, then zero usable space is read as
            // device full, and any other IOException counts as a network error.
            if (cancelled) {
                lastErrorCode = ERROR_CODE_CANCELLED;
            } else if (directory.getUsableSpace() == 0) {
                lastErrorCode = ERROR_CODE_DEVICE_FULL;
            } else {
                Log.error(TAG_LOG, "Download of item " + id + " failed", e);
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        } catch (Exception e) {
            // Any non-IO exception from the download or the row update gives the generic code.
            Log.error(TAG_LOG, "Download of item " + id + " failed", e);
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * The file name in directory, or the next free "name(n).ext" beside it when that is taken, so
     * a download never replaces or deletes a file it did not create.
     */
    public static File getFreeFile(File directory, String name) {
        File file = new File(directory, name);
        String base = StringUtil.removeExtensionFromFilename(name);
        // For photo.jpg, with photo as the base, the tries are photo.jpg, photo(1).jpg,
        // photo(2).jpg and so on; the suffix is whatever follows the base in the name, so the
        // extension is kept.
        for (int n = 1; file.exists(); n++) {
            file = new File(directory, base + "(" + n + ")" + name.substring(base.length()));
        }
        return file;
    }

    /**
     * The given directory, or the default local directory of the item's media type.
     */
    protected File getDirectory(Tuple item) {
        if (downloadDirectory != null) {
            return new File(downloadDirectory);
        }
        // Used only when no directory was given, either in the constructor or through
        // setDownloadDirectory.
        return MediaTypePluginManager.getMediaTypePluginForItem(item).getLocalDefaultDirectory();
    }

    /**
     * Empty here; it is called only for a successful download, after the item row is updated.
     */
    protected void onFileDownloaded(File file) {
    }

    @Override
    public void downloadStarted(long totalSize) {
        // A total of 0 or less keeps the size taken from the constructor.
        if (totalSize > 0) {
            targetSize = totalSize;
        }
    }

    @Override
    public void downloadProgress(long totalRead) {
    }

    @Override
    public void downloadEnded(long totalSize) {
    }
}
