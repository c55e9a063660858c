/*
 * Declares storage queries for a path: block size and counts, the SD card root and its presence,
 * the mount list, whether two paths share a storage, and read/write access.
 */
package com.gallavio.platform;

import java.io.File;
import java.util.Vector;

/**
 * Information about the file systems of the device.
 */
public interface FileSystemInfo {

    int getBlockSize(String path);

    long getAvailableBlocks(String path);

    long getTotalUsableBlocks(String path);

    String getSDCardRoot();

    boolean belongToSameStorage(String source, String destination);

    boolean isSDCardAvailable();

    Vector<String> getMounts();

    boolean canReadWrite(String path);

    boolean canReadWrite(File file);
}
