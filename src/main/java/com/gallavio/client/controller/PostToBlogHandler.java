/*
 * Sends a set of items to the blog post flow, but only when the id collection is not empty and the
 * display manager reports a connection. Each id is resolved to its tuple, and items not on the
 * cloud are collected. If none are local, the detail blog post activity opens for the first id's
 * GUID. Otherwise a manual pending upload is queued for each local item and a localized message is
 * shown.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.storage.Tuple;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.util.CollectionsUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PostToBlogHandler {

    private DisplayManager displayManager;
    private Localization localization;

    public PostToBlogHandler(DisplayManager displayManager, Localization localization) {
        this.localization = localization;
        this.displayManager = displayManager;
    }

    public void postItemsToBlog(Collection<Long> localIdsResources, RefreshablePlugin plugin, Activity activity) {
        if(!CollectionsUtils.isNullOrEmpty(localIdsResources)) {
            if(displayManager.isConnectionAvailableOrDisplayMessage()) {
                // An empty result means every item is already on the cloud, so the post screen can
                // open directly.
                List<Long>localKeys = retrieveLocalItems(localIdsResources, plugin);
                if(CollectionsUtils.isNullOrEmpty(localKeys)) {
                    handleRemoteItems(localIdsResources, plugin, activity);
                } else {
                    handleHasLocalItems(localKeys, plugin, activity);
                }
            }
        }
    }

    private void handleRemoteItems(Collection<Long> localIdsResources, RefreshablePlugin plugin, Activity activity) {
        String guidResource = MediaMetadataUtils.getGuidFromLuid(getFirstKey(localIdsResources), plugin.getMetadataTable());
        // The same value, 2000, goes into the activity config and is also used as the request
        // code, so the activity result comes back under 2000.
        activity.startActivityForResult(
                DetailBlogPostActivity.newIntent(activity, new DetailBlogPostActivity.Config(guidResource,
                        2000)), 2000);
    }

    private void handleHasLocalItems(List<Long> localKeys, RefreshablePlugin plugin, Activity activity) {
        // For each local key, the tuple is reloaded, turned into a manual upload with false as the
        // last flag, and inserted. The message is then shown again for that item, so n local items
        // show it n times.
        for(Long localKey : localKeys) {
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(localKey, plugin.getMetadataTable());
            PendingUpload shareUpload = PendingUploadFactory.createManualUpload(itemTuple, plugin.getId(), false);
            PendingUploadRepository pendingUploadRepository = PendingUploadRepository.getInstance(activity);
            pendingUploadRepository.insert(shareUpload);
            displayErrorMessage("cannot_share_local_items");
        }
    }

    private Long getFirstKey(Collection<Long>ids) {
        // The first key follows the collection's iteration order. For an unordered set, the chosen
        // item is not predictable. postItemsToBlog has already ruled out an empty collection, so
        // get(0) has an element.
        List<Long> localIds = new ArrayList<>(ids);
        return localIds.get(0);
    }

    private void displayErrorMessage(String key) {
        String message = localization.getLanguage(key);
        displayManager.showMessage(message);
    }

    private List<Long> retrieveLocalItems(Collection<Long> localIds, RefreshablePlugin plugin) {
        // With no scheduler, blockingGet runs the lookups one after another on the calling thread.
        // For ids [1, 2, 3] with item 2 on the cloud, the tuples for 1 and 3 are kept. RxJava
        // rejects null values, so a lookup returning null would make blockingGet throw.
        List<Tuple> tuples = Observable.fromIterable(localIds)
                .map(id -> MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable()))
                .filter(tuple -> !MediaMetadataUtils.isOnCloud(tuple))
                .toList()
                .blockingGet();
        return Observable.fromIterable(tuples)
                .map(tuple -> (Long)tuple.getKey())
                .toList()
                .blockingGet();
    }
}
