/*
 * Works out which notification-trigger hint types to show. The high-priority hint is the last
 * native notification alert type stored in the configuration, kept only if its trigger is enabled.
 * The low-priority list is a fixed set of types, plus BLOG when the server supports it and its
 * trigger is enabled, plus ENABLE_FACE_CONSENT when the face feature is activatable. Discarded
 * types and the current high-priority type are then removed from that list. Both results are
 * computed on the io scheduler, and the face feature source is created lazily unless one is
 * injected with withFaceFeatureCompat.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.functional.Optional;
import com.gallavio.sapi.models.features.Feature;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DailyHintsProvider implements HintsProvider {
    private static final String TAG_LOG = "DailyHintsProvider";
    private FaceFeatureCompat faceFeaturecompat;

    @Override
    public Single<List<NotificationTriggerFactory.Type>> getLowPriorityHints() {
        // toSingle(Optional.empty()) turns an empty Maybe into a value, so zipWith below still
        // emits when there is no high-priority hint.
        Single<Optional<NotificationTriggerFactory.Type>> highPriorityOptional
                = getHighPriorityHint()
                .map(Optional::of)
                .toSingle(Optional.empty());
        // concat keeps the order: the fixed types come first, and ENABLE_FACE_CONSENT, if emitted,
        // comes last.
        return Observable.concat(
                Observable.just(
                        NotificationTriggerFactory.Type.EXPAND_PHONE,
                        NotificationTriggerFactory.Type.THIS_DEVICE,
                        NotificationTriggerFactory.Type.FAMILY,
                        NotificationTriggerFactory.Type.MY_CONNECTION,
                        NotificationTriggerFactory.Type.BLOG
                ).filter(type -> {
                    // Only BLOG is filtered here: it needs the BLOGPOST server capability and an
                    // enabled trigger, while the other fixed types always pass.
                    if(type == NotificationTriggerFactory.Type.BLOG) {
                        if(!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.BLOGPOST))
                            return false;
                        return isEnabled(NotificationTriggerFactory.Type.BLOG);
                    }
                    return true;
                }),
                getFaceFeature().toObservable()
        )
                .toList()
                .zipWith(highPriorityOptional, (option, max) -> {
                    List<NotificationTriggerFactory.Type> result = new ArrayList<>();
                    for (NotificationTriggerFactory.Type type : option) {
                        if (isDiscarded(type)) {
                            continue;
                        }
                        // For example, if the high-priority hint is FAMILY, FAMILY is left out of
                        // the low-priority result.
                        if (max.isPresent() && max.get() == type) {
                            continue;
                        }
                        result.add(type);
                    }
                    return result;
                }).subscribeOn(Schedulers.io());
    }

    private boolean isDiscarded(NotificationTriggerFactory.Type type) {
        return DiscardedFeatureRepository.getInstance().isFeatureDiscarded(type);
    }

    @Override
    public Maybe<NotificationTriggerFactory.Type> getHighPriorityHint() {
        return Maybe
                .fromCallable(this::getTypeMaybe)
                .subscribeOn(Schedulers.io());
    }

    private NotificationTriggerFactory.Type getTypeMaybe() {
        NotificationTriggerFactory.Type lastType = Controller.getInstance().getConfiguration().getLastNativeNotificationUserAlertType();
        // Returning null makes Maybe.fromCallable complete empty instead of emitting.
        if (lastType != null && isEnabled(lastType))
            return lastType;

        return null;
    }

    private boolean isEnabled(NotificationTriggerFactory.Type type) {
        if (type == null)
            return false;

        Map<NotificationTriggerFactory.Type, NotificationTrigger> triggerMap =
                NotificationTriggerFactory.getNotificationsProvidersMap(Controller.getInstance());
        // Reads the trigger for this type from the factory's provider map and reports its enabled
        // flag.
        return triggerMap.get(type).isEnabled();
    }

    /**
     * Only the first emitted feature is checked, and any status other than ACTIVATABLE yields an
     * empty Maybe.
     */
    private Maybe<NotificationTriggerFactory.Type> getFaceFeature() {
        return getFaceFeatureCompat()
                .getFaceFeature()
                .firstElement()
                .filter(feature -> feature.getStatus() == Feature.Status.ACTIVATABLE)
                .map(e -> NotificationTriggerFactory.Type.ENABLE_FACE_CONSENT);
    }

    @NonNull
    private FaceFeatureCompat getFaceFeatureCompat() {
        if (faceFeaturecompat == null)
            faceFeaturecompat = new FaceFeatureCompat();
        return faceFeaturecompat;
    }

    /**
     * Replaces the face feature source and returns this for chaining, so it must be called before
     * getLowPriorityHints to take effect.
     */
    public DailyHintsProvider withFaceFeatureCompat(FaceFeatureCompat faceFeaturecompat) {
        this.faceFeaturecompat = faceFeaturecompat;
        return this;
    }
}
