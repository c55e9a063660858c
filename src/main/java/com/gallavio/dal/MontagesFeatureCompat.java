/*
 * Decides whether the montages feature is available and emits the answer as an Observable of
 * Boolean. Servers whose SAPI version is 20 or higher, or unknown, are answered from the user
 * feature list; older servers are judged from server caps and fixed version ranges.
 */
package com.gallavio.dal;

import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

import io.reactivex.Observable;

/**
 * Provides utility functions for Montages Feature checking
 */
public class MontagesFeatureCompat {

    private static final String TAG_LOG = MontagesFeatureCompat.class.getSimpleName();
    private UserFeatureRepository userFeatureRepository;
    private static final String MONTAGE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION = "20";
    public static final String MONTAGES = "montages";

    /**
     * Emits true for a feature named "montages" with ACTIVE status, and false when no such feature
     * is present.
     */
    public Observable<Boolean> isMontageFeatureSupported() {
        if(isServerSupportsMontageInUserFeatures()) {
            return getUserFeatureRepository().getFeatures()
                    .flatMap(Observable::fromIterable)
                    .filter(feature -> feature.getName().equals(MONTAGES))
                    .map(feature -> feature.getStatus() == Feature.Status.ACTIVE)
                    .defaultIfEmpty(false);
        }

        SystemInformationModel model = Controller.getInstance().getConfiguration().getSystemInformationModel();
        boolean isSupported = false;

        try {
            if (ServerCaps.featureFromServer(MONTAGES).test(model) ||
                    (ServerCaps.atLeast(new Version("19.0.0")).test(model) &&
                            ServerCaps.lessThan(new Version("19.0.0.7")).test(model))
            ) {
                isSupported = true;
            } else if (ServerCaps.atLeast(new Version("19.5.0")).test(model) &&
                            ServerCaps.lessThan(new Version("19.5.1.2")).test(model)
            ) {
                isSupported = true;
            }
        } catch (Exception e) {
            // Any error while checking leaves isSupported false and is only logged.
            Log.error(TAG_LOG, "error checking server caps", e);
        }

        return Observable.just(isSupported);
    }

    /**
     * Filled lazily, so a repository set through withUserFeatureRepository takes priority over the
     * shared instance.
     */
    private UserFeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    private boolean isServerSupportsMontageInUserFeatures() {
        String sapiVersion = Controller.getInstance().getConfiguration().getSystemInformationModel().getSapiVersion();
        // An unknown version counts as new enough; otherwise "21" passes and "19" falls back to
        // the legacy checks.
        if ("SAPI_VERSION_UNKNOWN".equals(sapiVersion)) {
            return true;
        }
        return new Version(sapiVersion).compareTo(new Version(MONTAGE_AS_USER_FEATURE_SERVER_SAPI_MIN_VERSION)) >= 0;
    }

    /**
     * Package-private setter that returns this so it can be chained right after construction.
     */
    MontagesFeatureCompat withUserFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }
}
