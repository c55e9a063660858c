package com.gallavio.platform.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.gallavio.platform.FileSystemInfo;
import com.gallavio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Android implementation of the {@link FileSystemInfo} interface.
 */
public class AndroidFileSystemInfo implements FileSystemInfo {

    private static final String TAG_LOG = AndroidFileSystemInfo.class.getSimpleName();

    /**
     * Returns the size in bytes of a block for the filesystem that contains the given path.
     */
    @Override
    public int getBlockSize(String path) {
        return getStatFs(path).getBlockSize();
    }

    /**
     * Returns the number of available blocks for the filesystem that contains the given path.
     */
    @Override
    public long getAvailableBlocks(String path) {
        return getStatFs(path).getAvailableBlocks();
    }

    /**
     * Returns the total number of usable blocks, that is the block count minus
     * the free blocks that are not available.
     */
    @Override
    public long getTotalUsableBlocks(String path) {
        // Usable means total minus the free blocks kept back from apps. For example, 1000 total,
        // 100 free and 80 available give 1000 - (100 - 80) = 980. Each call builds a new StatFs,
        // so the three figures come from separate reads.
        return getStatFs(path).getBlockCount() - (getStatFs(path).getFreeBlocks() - getAvailableBlocks(path));
    }

    private StatFs getStatFs(String path) {
        return new StatFs(path);
    }

    @Override
    public String getSDCardRoot() {
        String root = null;
        // Any Throwable is logged and swallowed, so callers must handle a null root.
        try {
            root = Environment.getExternalStorageDirectory().toString();
        } catch (Throwable e) {
            Log.error(TAG_LOG, "Failed to retrieve sd card root", e);
        }
        return root;
    }

    @Override
    public boolean belongToSameStorage(String source, String destination) {
        // Paths are compared only by string prefix, with no normalisation. This expects
        // getSDCardRoot() to be non-null, because startsWith(null) throws NullPointerException.
        boolean belongToSameStorage = false;
        String sdCardRoot = getSDCardRoot();
        String additionalRoot = getAdditionalStorageRoot();
        boolean isAdditionalUnderSdCard = additionalRoot.startsWith(sdCardRoot);
        // When secondary storage is mounted under the SD card root, a prefix match on the SD root
        // alone cannot tell them apart. Paths are then split on the secondary root instead. For
        // example, with root /mnt/sdcard and additional root /mnt/sdcard/external_sd,
        // /mnt/sdcard/a and /mnt/sdcard/external_sd/b are different storages.
        if (isAdditionalUnderSdCard) {
            //secondary storage is inside the sd card partition
            boolean sourceIsSecondary = source.startsWith(additionalRoot);
            boolean destinationIsSecondary = destination.startsWith(additionalRoot);
            if ((sourceIsSecondary && destinationIsSecondary) ||
                    (!sourceIsSecondary && !destinationIsSecondary)) {
                belongToSameStorage = true;
            }
        } else {
            // Two paths share storage when both are under the SD root or neither is.
            boolean sourceIsOnSdcard = source.startsWith(sdCardRoot);
            boolean destinationIsOnSdcard = destination.startsWith(sdCardRoot);
            if ((sourceIsOnSdcard && destinationIsOnSdcard) ||
                    (!sourceIsOnSdcard && !destinationIsOnSdcard)) {
                belongToSameStorage = true;
            }
        }
        return  belongToSameStorage;
    }

    @Override
    public boolean isSDCardAvailable() {
        File sdCard = Environment.getExternalStorageDirectory();
        // Requires both a mounted state and read/write permission on the directory. A card mounted
        // read-only reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                canReadWrite(sdCard);
    }

    /**
     * Get a list of mountpoints on the device.
     */
    @Override
    public Vector<String> getMounts() {
        // Each element is one raw /proc/mounts line and is not parsed. On a read failure the lines
        // read so far are returned, so the result may be empty but is never null.
        Vector<String> ret = new Vector<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line = reader.readLine();
            while (line != null) {
                ret.add(line);
                line = reader.readLine();
            }
        } catch (Throwable t) {
            // Ignored, the lines read so far are returned
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                // Nothing to do, ...
            }
        }

        return ret;
    }

    /**
     * Check whether the desired file path can be used for reading/writing data
     */
    @Override
    public boolean canReadWrite(String path) {
        File file = new File(path);
        return canReadWrite(file);
    }

    @Override
    public boolean canReadWrite(File file) {
        boolean canReadWrite = false;
        // A null file is reported as not readable/writable rather than throwing.
        if (file != null) {
            canReadWrite = file.canRead() && file.canWrite();
        }

        return canReadWrite;
    }

    private String getAdditionalStorageRoot() {
        String additional;
        if ("ADR6300".equalsIgnoreCase(Build.MODEL)) {
            //specific location for this device model
            additional = "/mnt/emmc";
        } else {
            //default location of the additional storage
            additional = getSDCardRoot() + File.separator + "external_sd";
        }
        return additional;
    }
}
