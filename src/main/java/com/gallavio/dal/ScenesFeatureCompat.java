package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.Version;

import io.reactivex.Observable;

/**
 * SAPI servers present two ways to indicate the scenes feature status.
 *
 * This compat layer allows the application to work on both cases.
 *
 * Starting with SAPI 20.0.1-SNAPSHOT, the server lists the scenes feature in the user feature endpoint;
 * on older servers the scenes feature is considered active.
 *
 * {@link ScenesFeatureCompat#isServerSupportsScenesInUserFeatures}
 */

public class ScenesFeatureCompat {
    /**
     * Name under which the server lists the scenes feature.
     */
    public static final String                    SCENES                                          = "tagging";

    private static final String                   SCENES_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION  = "20.0.1-SNAPSHOT";
    private static final String                   TAG_LOG                                         =
                                                                         ScenesFeatureCompat.class.getSimpleName();
    private UserFeatureRepository userFeatureRepository;


    /**
     * Returns the scenes feature status for the current user.
     * On servers supporting scenes in the User Feature endpoint, follows the status set there,
     * or NOTACTIVATABLE if the feature is not listed; otherwise the feature is ACTIVE.
     *
     * @return Scenes Feature Status
     */
    public Observable<Feature.Status> getScenesFeatureStatus() {
        // An empty feature list ends as NOTACTIVATABLE through defaultIfEmpty. A failed fetch also
        // yields nothing, so it ends the same way.
        if (isServerSupportsScenesInUserFeatures()) {
            return getUserFeatureRepository().getFeatures()
                                             .flatMap(features -> Observable.fromIterable(features))
                                             .filter(feature -> feature.getName().equals(SCENES))
                                             .map(feature -> feature.getStatus())
                                             .defaultIfEmpty(Feature.Status.NOTACTIVATABLE);
        }

        return Observable.just(Feature.Status.ACTIVE);
    }

    /**
     * Lazily takes the shared instance unless one was injected with withUserFeatureRepository.
     */
    private UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }

        return userFeatureRepository;
    }


    /**
     * Check if the server supports scenes in the user feature endpoint.
     * If the server version is unknown, it is considered supported.
     *
     * @return true if the server version is at least the minimum supported one.
     */
    private boolean isServerSupportsScenesInUserFeatures() {
        String sapiVersion = Controller.getInstance()
                                       .getConfiguration()
                                       .getSystemInformationModel()
                                       .getSapiVersion();

        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            // If our compatibility check failed, will assume it's a supported version.
            return true;
        }

        // An exact match with the minimum version counts as supported, since the comparison uses
        // >=.
        Version currentServerVersion = new Version(sapiVersion);
        Version minServerVersion     = new Version(SCENES_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION);

        return currentServerVersion.compareTo(minServerVersion) >= 0;
    }


    /**
     * Replaces the repository used by getScenesFeatureStatus. Being package-private, only code in
     * this package can inject one.
     */
    ScenesFeatureCompat withUserFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }
}
