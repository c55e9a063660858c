/*
 * Appends each message as one UTF-8 line and flushes it, reopening the stream when it is missing
 * or the file was removed. After a write that takes the file past the limit, it keeps one older
 * generation only, replacing any earlier .old file. The public methods are synchronized, so
 * writes, rotation and reads of the shared stream never interleave.
 */
package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the log into a file. When the file grows past the maximum size it is moved to a
 * ".old" file beside it and a new one is started.
 */
public class FileAppender implements Appender {

    private final String fileUrl;
    private final String oldFileUrl;
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private long maxFileSize = 512 * 1024;
    /** true: the log content is the text of the file; false: the path of the file. */
    private boolean logContentAsString = false;

    private OutputStream os;

    public FileAppender(String path, String fileName) {
        // Both separators are checked so that a path ending in "/" is not doubled; "logs" and
        // "app.log" give "logs/app.log" where the separator is "/".
        if (!path.endsWith(File.separator) && !path.endsWith("/")) {
            path = path + File.separator;
        }
        this.fileUrl = path + fileName;
        this.oldFileUrl = path + fileName + ".old";
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setLogContentType(boolean asString) {
        this.logContentAsString = asString;
    }

    @Override
    public synchronized void openLogFile() {
        try {
            // Append mode keeps the lines written before a restart.
            os = new FileOutputStream(fileUrl, true);
        } catch (IOException e) {
            android.util.Log.e("FileAppender", "Cannot open log file " + fileUrl + ": " + e);
            // A null stream makes the next writeLogMessage try to open the file again.
            os = null;
        }
    }

    @Override
    public synchronized void closeLogFile() {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                // nothing to do
            }
            os = null;
        }
    }

    @Override
    public synchronized void writeLogMessage(String level, String msg) {
        File file = new File(fileUrl);
        // The existence check recreates a file removed while the stream was open.
        if (os == null || !file.exists()) {
            closeLogFile();
            openLogFile();
            if (os == null) {
                // Messages are dropped while the file cannot be opened.
                return;
            }
        }
        try {
            os.write((level + " " + msg + "\r\n").getBytes("UTF-8"));
            os.flush();
            // Checked after the write, so the file may pass the limit by one message before it
            // rotates.
            if (file.length() > maxFileSize) {
                rotate(file);
            }
        } catch (IOException e) {
            android.util.Log.e("FileAppender", "Cannot write log file " + fileUrl + ": " + e);
        }
    }

    private void rotate(File file) {
        closeLogFile();
        File old = new File(oldFileUrl);
        if (old.exists()) {
            old.delete();
        }
        // Closing first lets the file be renamed; the reopen then starts an empty file at the
        // original path.
        file.renameTo(old);
        openLogFile();
    }

    @Override
    public synchronized LogContent getLogContent() {
        // With the default false, only the path is returned and the file is not read.
        if (!logContentAsString) {
            return new LogContent(LogContent.FILE_CONTENT, fileUrl);
        }
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            is = new FileInputStream(fileUrl);
            byte[] buf = new byte[4096];
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            sb.append(new String(bos.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            // A read error becomes the returned text instead of an exception.
            sb.append("Cannot read log file: ").append(e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return new LogContent(LogContent.STRING_CONTENT, sb.toString());
    }
}
