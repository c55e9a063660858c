/*
 * Streams the answer to an HTTP GET into a file in 4096-byte chunks, over a plain connection built
 * from the app configuration. An optional listener is told of the start, the running progress and
 * the end. The connection in use is kept in a volatile field so that cancel, called from another
 * thread, can reach it, and a volatile flag stops the copy loop at its next chunk. Success leaves
 * the complete file; any failure or cancel deletes the file at fileName.
 */
package com.gallavio.sapisync.source.util;

import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a server URL (item content, thumbnail) into a file through the normal connection: the
 * URL carries its own key, and the body is read as it arrives. Progress goes to the listener set.
 */
public class HttpDownloader {

    private static final String TAG_LOG = HttpDownloader.class.getSimpleName();
    private static final int BUFFER_SIZE = 4096;

    public interface DownloadListener {
        void downloadStarted(long totalSize);

        void downloadProgress(long byteRead);

        void downloadEnded(long totalSize);
    }

    private DownloadListener listener;
    /**
     * Set only while download runs and cleared in its finally block, so a late cancel does not
     * touch a finished connection.
     */
    private volatile HttpConnectionAdapter connection;
    private volatile boolean cancelled = false;

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the content at url into fileName and returns the bytes written. A non-2xx answer
     * throws HttpErrorException; a cancel ends the download with an IOException. A partial file
     * is removed.
     */
    public long download(String url, String fileName) throws IOException {
        // Reset on each call, so a cancel made before this download starts does not stop it.
        cancelled = false;
        Controller controller = Controller.getInstance();
        HttpConnectionAdapter conn = new ConfigurationBasedHttpConnectionFactory(
                controller.getConfiguration(), controller.getCustomization()).createNormalHttpConnection();
        connection = conn;
        File file = new File(fileName);
        boolean completed = false;
        OutputStream os = null;
        InputStream is = null;
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Downloading " + StringUtil.hideSensitiveDataInUrl(url));
            }
            conn.open(url);
            conn.setRequestMethod("GET");
            conn.execute();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpErrorException(code);
            }
            // Passed to the listener as the server reports it; the returned count comes from the
            // bytes actually read.
            long total = conn.getResponseLength();
            if (listener != null) {
                listener.downloadStarted(total);
            }
            File parent = file.getParentFile();
            // Creates any missing folders so the FileOutputStream can open the file.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            is = conn.openInputStream();
            os = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            long read = 0;
            int n;
            while ((n = is.read(buffer)) != -1) {
                // Checked only after a chunk arrives; cancel also calls cancelOperation on the
                // connection.
                if (cancelled) {
                    throw new IOException("Download cancelled");
                }
                os.write(buffer, 0, n);
                // Running total: a 10000-byte body read in full 4096-byte chunks reports 4096,
                // 8192, then 10000, and 10000 is returned.
                read += n;
                if (listener != null) {
                    listener.downloadProgress(read);
                }
            }
            if (listener != null) {
                listener.downloadEnded(read);
            }
            completed = true;
            return read;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            // Close errors are ignored so they cannot replace the result or an exception already
            // thrown.
            try {
                conn.close();
            } catch (IOException e) {
            }
            connection = null;
            // The file is deleted on any failure, including an HTTP error thrown before the file
            // was opened.
            if (!completed && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Stops the download in progress, if any.
     */
    public void cancel() {
        cancelled = true;
        HttpConnectionAdapter conn = connection;
        if (conn != null) {
            conn.cancelOperation();
        }
    }
}
