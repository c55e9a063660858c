package com.gallavio.client.watchfolders;

import java.util.Vector;

/**
 * Lists the folders (buckets) of the device that hold media.
 */
public interface BucketExtractor {

    Vector<WatchFolderBucket> extractBucketList();
}
