package com.gallavio.dal;

import android.support.annotation.NonNull;

import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

/**
 * The FaceFeatureCompat is the class that wraps and makes compatible the possible FaceFeature informations that could come from the server:
 * - one contained in a server capability
 * - one that comes from the user features call
 * - one built from the face recognition properties, for older servers
 * Which one is used depends on the server SAPI version.
 */
public class FaceFeatureCompat {
    private static final String TAG_LOG = FaceFeatureCompat.class.getSimpleName();
    /**
     * At or above this version the user-features call carries the face feature, and
     * getFaceFeature, activateFaceFeature and disableFaceFeature all go through
     * UserFeatureRepository.
     */
    private static final String FACE_RECOGNITION_FEATURE_AS_USER_FEATURE_MIN_VERSION = "19.5.1.7";
    private static final String FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION = "19.5.1.6";
    /**
     * Below this version getFaceFeature emits nothing, and activateFaceFeature and
     * disableFaceFeature return an error.
     */
    private static final String FACE_RECOGNITION_SERVER_MIN_VERSION = "19.5.0"; //minimum version contemplated in this class
    private static final String FACE_RECOGNITION = "facerecognition";

    private UserFeatureRepository userFeatureRepository;
    private FaceFeatureRepository faceFeatureRepository;
    private PropertiesHandler propertiesHanlder;
    /**
     * Shared ACTIVE feature emitted when the server capability lists face recognition; the
     * constructor fills in its status and name, and every such emission hands out this same
     * object.
     */
    private Feature ENABLED_FACE_FEATURE = new Feature();

    public FaceFeatureCompat() {
        ENABLED_FACE_FEATURE.setStatus(Feature.Status.ACTIVE);
        ENABLED_FACE_FEATURE.setName(FACE_RECOGNITION);
    }

    /**
     * Get feature status of the FaceFeature in the current server version
     * @return a decorator for the FaceFeature
     */
    public Observable<Feature> getFaceFeature() {
        // fromCallable yields the inner Observable that getFaceFeatureInternal picks, and flatMap
        // subscribes to it, so both the branch choice and any repository call run on the io
        // scheduler. The stream may complete without emitting.
        return Observable.fromCallable( () -> getFaceFeatureInternal()) //defers the version checks to subscription time
                        .flatMap(observable -> observable)
                        .subscribeOn(Schedulers.io());
    }

    private Observable<Feature> getFaceFeatureInternal() {
        if (isTooOld()) {
            return Observable.empty();
        }

        if (isServerSupportsFaceInUserFeatures()) {
            return getUserFeatureRepository()
                    .getFeatures()
                    .flatMap(features -> extractFaceFeature(features));
        } else if (isServerSupportsFaceAsServerCap()) {
            SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
            try {
                // featureFromServer builds a predicate over the system information; if testing it
                // throws, the stack trace is printed and the feature counts as absent.
                if (ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel)) {
                    return Observable.just(ENABLED_FACE_FEATURE);
                } else {
                    return Observable.empty();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return Observable.empty();
            }
        } else {
            return getFaceFeatureRepository().getFaceFeature();
        }
    }

    /**
     * Check if the face feature is supported by the current version of the server.
     * @return true if the face feature is supported, false otherwise.
     */
    public Observable<Boolean> isFaceFeatureSupported() {
        // Emits true for each user feature named facerecognition, or a single false when the list
        // holds none.
        if (isServerSupportsFaceInUserFeatures()) {
            return getUserFeatureRepository()
                    .getFeatures()
                    .flatMap(features -> Observable
                            .fromIterable(features))
                            .filter(p -> p.getName().equals(FACE_RECOGNITION))
                            .map(p -> true)
                            .defaultIfEmpty(false);
        } else {
            // Servers older than the user-features version answer from the capabilities and
            // version range, as a one-item Observable.
            return getSupportedFromServerCaps()
                    .toObservable();
        }
    }

    private Single<Boolean> getSupportedFromServerCaps() {
        SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
        boolean isSupported = false;
        try {
            if (ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel)) {
                isSupported = true;
            } else  if (ServerCaps.atLeast(new Version(FACE_RECOGNITION_SERVER_MIN_VERSION)).test(systemInformationModel) && ServerCaps.lessThan(new Version(FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION)).test(systemInformationModel)) {
                isSupported = true;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "error checking server caps", e);
        }
        return Single.just(isSupported);
    }

    /**
     * Returns true if the FaceFeature is supported in the current version of the server.
     * @return true if the face feature is supported according to the cached data, false otherwise.
     */
    public Single<Boolean> isFaceFeatureSupportedImmediate() {
        // Same test as isFaceFeatureSupported but over the cached user features, so no request is
        // made; only the first match is taken.
        if (isServerSupportsFaceInUserFeatures()) {
            return getUserFeatureRepository()
                    .getFeaturesFromCache()
                    .flatMapObservable(features -> Observable.fromIterable(features))
                    .filter(p -> p.getName().equals(FACE_RECOGNITION))
                    .map(p -> true)
                    .first(false); //it's necessary to resolve the first() when the user feature is empty
        } else {
            return getSupportedFromServerCaps();
        }
    }

    private boolean isServerSupportsFaceAsServerCap() {
        String sapiVersion = Controller.getInstance().getConfiguration().getSystemInformationModel().getSapiVersion();
        // An unknown version passes here and in the user-features check below, and isTooOld
        // rejects it, so an unknown version always takes the user-features path.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }
        return (new Version(sapiVersion)).compareTo(new Version(FACE_RECOGNITION_FEATURE_IN_SYSTEM_INFORMATION_MIN_VERION)) >= 0;
    }

    private boolean isServerSupportsFaceInUserFeatures() {
        String sapiVersion = Controller.getInstance().getConfiguration().getSystemInformationModel().getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }
        return (new Version(sapiVersion)).compareTo(new Version(FACE_RECOGNITION_FEATURE_AS_USER_FEATURE_MIN_VERSION)) >= 0;
    }

    private boolean isTooOld() {
        String sapiVersion = Controller.getInstance().getConfiguration().getSystemInformationModel().getSapiVersion();
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return false;
        }
        // An unknown version never counts as too old.
        return (new Version(sapiVersion)).compareTo(new Version(FACE_RECOGNITION_SERVER_MIN_VERSION)) < 0;
    }

    /**
     * Package-visible lazy getters: the singleton is fetched on first use unless a with... method
     * already stored another instance.
     */
    FaceFeatureRepository getFaceFeatureRepository() {
        if (faceFeatureRepository == null) {
            faceFeatureRepository = FaceFeatureRepository.getInstance();
        }
        return faceFeatureRepository;
    }

    UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    /**
     * The whole list is serialized to JSON for the debug message, then each feature named
     * facerecognition is emitted.
     */
    private Observable<Feature> extractFaceFeature(List<Feature> features) {
        Log.debug(TAG_LOG, "searching face feature in" + JsonParserImpl.getNewInstance().toJson(features).toString());
        return Observable.fromIterable(features)
                .filter(p -> p.getName().equals(FACE_RECOGNITION));
    }

    /**
     * Chainable setters that replace the collaborators; later getter calls return the injected
     * object instead of the singleton.
     */
    FaceFeatureCompat withFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }

    FaceFeatureCompat withFaceFeatureRepository(FaceFeatureRepository faceFeatureRepository) {
        this.faceFeatureRepository = faceFeatureRepository;
        return this;
    }

    FaceFeatureCompat withPropertiesHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHanlder = propertiesHandler;
        return this;
    }

    public Completable activateFaceFeature() {
        if (isTooOld()) {
            return Completable.error(new Exception("Face feature is not available"));
        }

        if (isServerSupportsFaceInUserFeatures()) {
            // lastOrError takes the final feature getFaceFeature emits and fails if it emits none,
            // so a server without the feature ends the Completable with an error.
            Single<Feature> faceFeature = getFaceFeature().lastOrError();
            UserFeatureRepository userFeatureRepository = getUserFeatureRepository();
            return faceFeature
                    .flatMapCompletable(feature -> userFeatureRepository.activate(feature));
        } else {
            if (isServerSupportsFaceAsServerCap()) {
                SystemInformationModel systemInformationModel = Controller.getInstance().getConfiguration().getSystemInformationModel();
                try {
                    if (!ServerCaps.featureFromServer(FACE_RECOGNITION).test(systemInformationModel)) {
                        return Completable.error(new Exception("Face feature is not available"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Writes face-recognition.enable as "true", then concatWith runs fetch only after the
            // write completes, so FaceFeatureRepository re-reads the properties and persists the
            // new info in the configuration.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(FaceFeatureRepository.FACE_RECOGNITION_ENABLED, String.valueOf(true));
            return getPropertiesHandler()
                    .getPropertiesSetterCompletable(properties)
                    .concatWith(Completable.fromObservable(getFaceFeatureRepository().fetch().toObservable()))
                    .subscribeOn(Schedulers.io());
        }
    }

    /**
     * Only the user-features path can disable, and only when the feature reports
     * isDeactivatableByUser; every other case, including a missing feature through lastOrError,
     * ends in an error.
     */
    public Completable disableFaceFeature() {
        if (isTooOld()) {
            return Completable.error(new Exception("Face feature is not available"));
        }
        if (isServerSupportsFaceInUserFeatures()) {
            return getFaceFeature()
                    .lastOrError()
                    .flatMapCompletable(feature -> {
                        if (feature.isDeactivatableByUser()) {
                            return getUserFeatureRepository().disable(feature);
                        } else {
                            return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
                        }
                    });
        } else {
            return Completable.error(new Exception("Face feature cannot be disabled: server does not support the disable"));
        }
    }

    @NonNull
    protected PropertiesHandler getPropertiesHandler() {
        // Created on first use with the Controller singleton unless one was injected; subclasses
        // may override this getter.
        if (propertiesHanlder == null) {
            propertiesHanlder = new PropertiesHandler(Controller.getInstance());
        }
        return propertiesHanlder;
    }
}
