/*
 * Decides whether the face-feature notification should be triggered and fires it. isEnabled blocks
 * the caller until it has the first face feature from FaceFeatureCompat, and returns true only
 * when that feature's status is ACTIVATABLE; if there is none, it returns false. trigger runs the
 * callback given at construction; the one-argument constructor supplies a callback that shows the
 * face consent notification. computeGalleryItemsCount counts rows in the gallery plugin's metadata
 * table.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

public class EnableFaceNotifier extends NotificationTrigger {
    private static final String TAG_LOG = EnableFaceNotifier.class.getSimpleName();

    public static final int MIN_GALLERY_ITEMS = 100;

    public EnableFaceNotifier(Controller controller) {
        this(controller, new NotificationTrigger.NotificationTriggerCallback(
                () -> controller.getNotificationController()
                        .showFaceConsentNotification(), true)
        );
    }

    public EnableFaceNotifier(Controller controller, NotificationTrigger.NotificationTriggerCallback triggerCallback) {
        super(controller, triggerCallback);
    }

    @Override
    public void trigger() {
        triggerCallback();
    }

    private boolean isActivable(Feature feature) {
        return feature.getStatus() == Feature.Status.ACTIVATABLE;
    }

    public int computeGalleryItemsCount() {
        // 2048 is the picture source id
        Table imageTable = controller.getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID).getMetadataTable();
        QueryResult items = null;
        int count = 0;

        try {
            imageTable.open();
            QueryFilter filter = imageTable.createQueryFilter();
            // Only the id column is projected, because the count is all that is needed.
            filter.setProjection(new String[] {"id"});
            items = imageTable.query(filter);
            count = items.getCount();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to protected gallery items count", e);
        } finally {
            // Any exception from closing is swallowed, including when items is still null because
            // the query threw; in that case the count stays 0.
            try {
                items.close();
            } catch (Exception ignore) {}
        }

        Log.debug(TAG_LOG, "Counting gallery items for face notification: " + count);
        return count;
    }

    @Override
    public boolean isEnabled() {
        // The work is subscribed on the io scheduler, but blockingGet still holds the calling
        // thread until a value arrives.
        return new FaceFeatureCompat().getFaceFeature().firstElement()
                .map(this::isActivable)
                .subscribeOn(Schedulers.io())
                .switchIfEmpty(Maybe.just(false))
                .blockingGet();
    }
}
