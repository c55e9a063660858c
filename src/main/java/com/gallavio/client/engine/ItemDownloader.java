package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads one version of a remote item (the original, its preview or its transcoded version)
 * into the target directory, blocking. The file is written in the temp directory first and moved
 * into place once complete.
 */
public abstract class ItemDownloader {

    private static final String TAG_LOG = ItemDownloader.class.getSimpleName();

    protected final Tuple item;
    protected final Table metadata;
    protected final String tempDirectory;
    protected final String targetDirectory;
    protected final SapiSyncSource source;

    public ItemDownloader(Tuple item, Table metadata, String tempDirectory, String targetDirectory,
                          SapiSyncSource source) {
        this.item = item;
        this.metadata = metadata;
        this.tempDirectory = tempDirectory;
        this.targetDirectory = targetDirectory;
        this.source = source;
    }

    /**
     * The path of the downloaded file, or null when the item has no such version or the download
     * failed.
     */
    public String download() {
        String url = getRemoteUrl();
        if (!MediaMetadataUtils.isRemoteURI(url)) {
            Log.error(TAG_LOG, "No remote url to download item " + item.getKey());
            return null;
        }
        File target = getTargetFile();
        File temp = new File(tempDirectory, target.getName());
        try {
            temp.getParentFile().mkdirs();
            new HttpDownloader().download(url, temp.getAbsolutePath());
            target.getParentFile().mkdirs();
            move(temp, target);
            onDownloaded(target);
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Download of item " + item.getKey() + " failed", e);
            temp.delete();
            return null;
        }
    }

    /**
     * The url of the version to download.
     */
    protected abstract String getRemoteUrl();

    /**
     * Where the downloaded version goes.
     */
    protected abstract File getTargetFile();

    /**
     * Records the downloaded file in the item metadata.
     */
    protected void onDownloaded(File file) {
    }

    private void move(File from, File to) throws IOException {
        if (to.exists()) {
            to.delete();
        }
        if (from.renameTo(to)) {
            return;
        }
        // Temp and target may be on different storages, where a rename is not possible.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            to.delete();
            throw e;
        } finally {
            from.delete();
        }
    }
}
