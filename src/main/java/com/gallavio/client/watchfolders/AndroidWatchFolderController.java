/*
 * Android watch folder controller: its bucket extractors read the picture and video buckets of the
 * media provider, and a full import of one bucket brings that bucket's items into the gallery
 * source. The import is returned as a lazy Completable that runs on the io scheduler when
 * subscribed.
 */
package com.gallavio.client.watchfolders;

import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.android.source.media.MediaProviderImporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.WatchFolderController;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Vector;

/**
 * The watch folders of the device: the picture and video buckets of the media provider. Turning
 * auto upload on for a bucket imports the items it already holds into the gallery.
 */
public class AndroidWatchFolderController extends WatchFolderController {

    private static final String TAG_LOG = "AndroidWatchFolderController";

    /**
     * Handed to each bucket extractor.
     */
    private final Context context;

    public AndroidWatchFolderController(Context context) {
        this.context = context;
    }

    @Override
    protected Vector<BucketExtractor> generateBucketExtractors() {
        Vector<BucketExtractor> extractors = new Vector<BucketExtractor>();
        // Pictures and videos have their own uris and their own bucket id and name columns, so
        // each gets its own extractor.
        extractors.add(new AndroidBucketExtractor(context, AndroidMediaContentResolver.getPicturesUris(),
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        extractors.add(new AndroidBucketExtractor(context, AndroidMediaContentResolver.getVideosUris(),
                MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        return extractors;
    }

    /**
     * Imports the bucket's items into the gallery source, off the calling thread.
     */
    @Override
    protected Completable performFullImportForBucket(final int bucketID) {
        // Nothing runs until the Completable is subscribed, and subscribeOn then moves the lookup
        // and the import onto the io scheduler.
        return Completable.fromAction(() -> {
            Controller controller = Controller.getInstance();
            SourcePlugin gallery = controller.getRefreshablePluginManager()
                    .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
            // A missing gallery is only logged; the Completable still completes without an error.
            if (gallery == null) {
                Log.error(TAG_LOG, "No gallery source to import bucket " + bucketID);
                return;
            }
            // The boolean result of the import is only logged and never becomes an error of the
            // Completable.
            boolean imported = new MediaProviderImporter(gallery, controller)
                    .importBuckets(Collections.singletonList(bucketID));
            // The guard skips building the message when debug logging is off.
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Bucket " + bucketID + " imported: " + imported);
            }
        }).subscribeOn(Schedulers.io());
    }
}
