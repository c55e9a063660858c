/*
 * Decides whether picture editing is offered by combining a customization switch, the server's API
 * version and the user's feature list. With the photo editing SDK enabled and a server version at
 * or above the minimum, the answer comes from the editpicture entry in UserFeatureRepository,
 * cached in a BehaviorSubject and refreshed when subscribers arrive. Older servers get a fixed
 * true, and without the SDK the answer is a fixed false. isEditPictureFeatureSupportedDefault
 * reads the last cached value synchronously.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Version;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

public class EditPictureFeatureCompat {

    private static final String EDIT_PICTURE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION =
            "20.0.1-SNAPSHOT";
    private static final String EDITPICTURE =
            "editpicture";

    private static EditPictureFeatureCompat instance;

    /**
     * Holds the latest answer derived from user features; it stays empty until the first refresh
     * delivers a value, which isEditPictureFeatureSupportedDefault reads as false.
     */
    private BehaviorSubject<Boolean> editPictureSupported = BehaviorSubject.create();
    private UserFeatureRepository userFeatureRepository;

    private EditPictureFeatureCompat() {
    }

    public static synchronized EditPictureFeatureCompat getInstance() {
        if(instance == null) {
            instance = new EditPictureFeatureCompat();
        }
        return instance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a fresh one with an empty cache and no
     * injected repository.
     */
    public static  void dispose() {
        instance = null;
    }

    /**
     * Starts its own subscription to the user features and pushes each distinct result into the
     * subject on the main thread; errors are only logged and leave the cached value unchanged.
     */
    private void updateEditPictureSupported(Disposable d) {
        isEditPictureFeatureSupportedInternal()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            editPictureSupported.onNext(result);
                        },
                        RXUtils.LOG_ERROR
                );
    }

    public boolean isEditPictureFeatureSupportedDefault() {
        Boolean isEditPictureFeatureSupported =
                editPictureSupported.getValue();
        return (isEditPictureFeatureSupported != null) ?
                isEditPictureFeatureSupported : false;
    }

    public Observable<Boolean> isEditPictureFeatureSupported() {
        if (Controller.getInstance().getCustomization().isUsingPhotoEditingSDK()) {
            if (isServerSupportsEditPictureInUserFeatures()) {
                // share lets concurrent subscribers use one upstream subscription, so a refresh
                // starts when the first subscriber arrives and again when a new one subscribes
                // after all earlier ones have left.
                return editPictureSupported
                        .doOnSubscribe(d -> updateEditPictureSupported(d))
                        .share();
            } else {
                return Observable.just(true);
            }
        } else {
            return Observable.just(false);
        }
    }

    private Observable<Boolean> isEditPictureFeatureSupportedInternal() {
        // Flattens each feature list and maps the editpicture entry to whether its status is
        // ACTIVE; if no emitted list contains that entry, false is emitted instead.
        return getUserFeatureRepository()
                .getFeatures()
                .flatMap(list -> Observable.fromIterable(list))
                .filter(feature -> feature.getName().equals(EDITPICTURE))
                .map(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                .defaultIfEmpty(false)
                .distinctUntilChanged();
    }

    private boolean isServerSupportsEditPictureInUserFeatures() {
        boolean isEditPictureSupported;
        String serverSapiVersion = Controller.getInstance()
                .getConfiguration()
                .getSystemInformationModel()
                .getSapiVersion();
        // The version string is compared only when it is known; a server ordered at or after the
        // minimum version selects user features, while an older one falls back to the fixed true.
        if (!"SAPI_VERSION_UNKNOWN".equals(serverSapiVersion)) {
            isEditPictureSupported =
                    new Version(serverSapiVersion).compareTo(
                            new Version(EDIT_PICTURE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION)) >= 0;
        } else {
            // always use user features when sapi version can't be retrieved
            isEditPictureSupported = true;
        }
        return isEditPictureSupported;
    }

    /**
     * Lets a caller inject a repository before the first query; returns this so the call can be
     * chained after getInstance.
     */
    public EditPictureFeatureCompat withUserFeatureRepository(
            UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }

    /**
     * Falls back to the shared UserFeatureRepository instance on first use when none was injected,
     * and keeps it for later calls.
     */
    public UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }
}
