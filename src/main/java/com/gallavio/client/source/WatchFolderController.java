/*
 * Keeps the list of watch-folder buckets the user can choose from and the per-bucket auto-import
 * settings stored in the Configuration. initialize must run first: it builds the extractors that
 * updateBucketEntries reads. Buckets from all extractors are merged without duplicates, and DCIM
 * buckets are left out because they are always monitored. Enabling a bucket stores its id and
 * starts a full import, and per-URI update timestamps are also persisted through the
 * Configuration.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.watchfolders.BucketExtractor;
import com.gallavio.client.watchfolders.WatchFolderBucket;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * This class is responsible for updating watch folder buckets list
 * and automatic items import config
 */
public abstract class WatchFolderController {

    private List<WatchFolderBucket> bucketEntries;
    private Vector<BucketExtractor> bucketExtractors;

    /**
     * Null until initialize or updateBucketEntries has run.
     */
    public List<WatchFolderBucket> getAllWatchFolderBuckets() {
        return bucketEntries;
    }

    public void initialize() {
        initBucketExtractors();
        updateBucketEntries();
    }

    protected void initBucketExtractors() {
        bucketExtractors = generateBucketExtractors();
    }

    public boolean isGlobalAutoImport() {
        return Controller.getInstance().getConfiguration().isAutomaticImportItemsIntoDigitalLife();
    }

    /**
     * DCIM buckets always count as auto-import. This check ignores the global auto-import flag.
     */
    public boolean isAutoImport(Integer bucketId) {
        if(getAlreadyMonitored().contains(bucketId)) {
            return true;
        }

        return Controller.getInstance().getConfiguration().getAutoUploadBucketIDs().contains(bucketId);
    }

    public void updateBucketEntries() {
        bucketEntries = new ArrayList<>();
        List<Integer> monitored = getAlreadyMonitored();

        for (BucketExtractor extractor : bucketExtractors) {
            for(WatchFolderBucket extracted : extractor.extractBucketList()) {
                // Duplicates are judged by WatchFolderBucket.equals, and ids of DCIM buckets are
                // skipped.
                if (!bucketEntries.contains(extracted) && !monitored.contains(extracted.getId())) {
                    bucketEntries.add(extracted);
                }
            }
        }

        sortBucketsByName();
    }

    public List<Integer> getAutoUploadBucketIds() {
        List<Integer> result = new ArrayList<>();
        // The result may hold an id twice if a DCIM bucket id is also stored in the configured
        // list.
        result.addAll(getAlreadyMonitored());
        result.addAll(Controller.getInstance().getConfiguration().getAutoUploadBucketIDs());
        return result;
    }

    private void sortBucketsByName() {
        Collections.sort(bucketEntries, (a, b) -> a.getName().toLowerCase().compareTo(b.getName().toLowerCase()));
    }

    protected List<Integer> getAlreadyMonitored() {
        List<Integer> monitoredIds = new ArrayList<>();
        // A DCIM bucket's id is the hashCode of its lower-cased name, so "Camera" and "camera"
        // give the same id.
        for (String name : Controller.getInstance().getMediaUtils().getDCIMBuckets()) {
            monitoredIds.add(name.toLowerCase().hashCode());
        }
        return monitoredIds;
    }

    public List<Integer> getEnabledWatchFolderBucketsIds() {
        List<Integer> result = new ArrayList<>();
        if (isGlobalAutoImport() == false) {
            return result;
        }
        // Unlike getAutoUploadBucketIds, this leaves out the DCIM ids.
        return Controller.getInstance().getConfiguration().getAutoUploadBucketIDs();
    }

    public Completable setAutoUploadForBucketEnabled(Integer bucketId,
                                                     boolean enabled) {
        List<Integer> ids = Controller.getInstance().getConfiguration().getAutoUploadBucketIDs();
        if(enabled) {
            // Enabling an id that is already stored adds it a second time.
            ids.add(bucketId);
        } else {
            // Because bucketId is an Integer, this calls remove(Object) rather than remove(int),
            // so only the first matching id is removed.
            ids.remove(bucketId);
        }

        Controller.getInstance().getConfiguration().setAutoUploadBucketIDs(ids);

        return enabled ? performFullImportForBucket(bucketId) : Completable.complete();
    }

    protected abstract Vector<BucketExtractor> generateBucketExtractors();

    public void updateTimestampForUri(String uri, long lastUpdate){
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setWatchFolderUpdateTimestamp(uri, lastUpdate);
        configuration.save();
    }

    protected abstract Completable performFullImportForBucket(int bucketID);

    public long getTimestampForUri(String uri){
        Configuration configuration = Controller.getInstance().getConfiguration();
        // An unseen URI reads as the current time, and that default is not saved.
        return configuration.getWatchFolderUpdateTimestamp(uri, System.currentTimeMillis());
    }

    public void initTimestampForUri(String uri){
        // Saves the value read above, so an unseen URI gets the current time fixed as its stored
        // timestamp, while a known URI keeps its timestamp.
        updateTimestampForUri(uri, getTimestampForUri(uri));
    }
}
