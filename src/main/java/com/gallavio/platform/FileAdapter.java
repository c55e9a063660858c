/*
 * Wraps one java.io.File, turning failures of mkdirs, delete and directory listing into
 * IOException, while rename reports through its boolean. The path is fixed at construction, so
 * every query and stream refers to that one path; after a successful rename this adapter still
 * points at the old path. Streams are opened fresh on each call and belong to the caller, which is
 * why close has nothing to release.
 */
package com.gallavio.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A file or directory of the device file system.
 */
public class FileAdapter {

    private final File file;

    public FileAdapter(String path) throws IOException {
        if (path == null) {
            throw new IOException("Null path");
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        file = new File(path);
    }

    public static char getFileSeparator() {
        return File.separatorChar;
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public void mkdirs() throws IOException {
        // Nothing happens when the path already exists, even as a plain file, so success does not
        // prove a directory is there.
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("Cannot create directory " + file.getPath());
        }
    }

    public void delete() throws IOException {
        // A missing file is not an error; File.delete also fails on a non-empty directory, which
        // surfaces as the IOException.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot delete " + file.getPath());
        }
    }

    /**
     * Renames (moves) the file to newPath. Returns true on success.
     */
    public boolean rename(String newPath) throws IOException {
        return file.renameTo(new File(newPath));
    }

    /**
     * Nothing is kept open by the adapter itself; streams are closed by their users.
     */
    public void close() throws IOException {
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public OutputStream openOutputStream(boolean append) throws IOException {
        return new FileOutputStream(file, append);
    }

    /**
     * The names of the entries of this directory; with includeSubdirs false, files only.
     */
    public Enumeration list(boolean includeSubdirs) throws IOException {
        // listFiles gives null when the path is not a directory or cannot be read, and that
        // becomes an IOException rather than an empty enumeration.
        File[] entries = file.listFiles();
        if (entries == null) {
            throw new IOException("Cannot list " + file.getPath());
        }
        Vector<String> names = new Vector<String>();
        for (File f : entries) {
            if (includeSubdirs || !f.isDirectory()) {
                // Only bare names are collected, not full paths, in the order listFiles returned
                // them.
                names.addElement(f.getName());
            }
        }
        return names.elements();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath();
    }

    public String getParent() {
        return file.getParent();
    }

    public File getParentFile() {
        return file.getParentFile();
    }

    /**
     * The path of the directory: the file itself if it is a directory, else its parent.
     */
    public String getDirectoryPath() {
        // A path that does not exist counts as not a directory, so its parent comes back; that is
        // null when the path has no parent part.
        return file.isDirectory() ? file.getPath() : file.getParent();
    }

    public long length() {
        return file.length();
    }

    /**
     * Same value as length; File.length gives 0 for a missing file.
     */
    public long getSize() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }
}
