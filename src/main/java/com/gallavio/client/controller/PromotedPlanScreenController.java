/*
 * Produces the stream of screen states for a promoted subscription plan. getPromotedPlanUpdates
 * checks connectivity, then emits a loading state followed by one state built from the promoted
 * plan, its visible features and whether other plans exist, and replaces any error with an error
 * state. The visible features list the plan's storage entry first and then, package by package,
 * named features that have a localized description, each with a localized title, subtitle and
 * icon. Repositories are created lazily unless injected through the with methods, and several
 * steps block on their sources while the chain runs on the io scheduler.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.dal.PromotedPlanRepository;
import com.gallavio.dal.UserFeatureRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class PromotedPlanScreenController {
    private static final String TAG_LOG = "PromotedPlanScreenController";
    private PromotedPlanRepository subscriptionHanlder;
    private UserFeatureRepository userFeatureRepository;

    /**Fake status used for getting text information shown on view for no connection situation. */
    PromotedPlanScreenUpdate noConnection = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.NO_CONNECTION;
        }
    };

    /**Fake status used for getting text information shown on view while loading. */
    PromotedPlanScreenUpdate loading = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.LOADING;
        }
    };

    /**
     * Emitted in place of any error from the loading chain, so subscribers receive a state instead
     * of an error signal.
     */
    private PromotedPlanScreenUpdate error =  new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.ERROR;
        }
    };

    /**ID string for unlimited quota feature.*/
    public static final String UNLIMITED = "unlimited_quota";

    /**ID string for limited quota feature.*/
    private static final String LIMITED = "limited_quota";

    /**
     * Connectivity is checked once when this method is called, not when the result is subscribed
     * to; offline, the stream holds only the no-connection state. Online, the loading state always
     * comes first, and if the repository yields no plan nothing else follows before completion.
     */
    public Observable<PromotedPlanScreenUpdate> getPromotedPlanUpdates() {
        if(!PlatformFactory.createNetworkStatus().isConnected()) {
            Log.debug(TAG_LOG, "no network, returning no connection promoted plan screen status");
            return Observable.just(noConnection);
        }
        Observable<PromotedPlanScreenUpdate> loading = Observable.just(PromotedPlanScreenController.this.loading);
        final Observable<PromotedPlanScreenUpdate> loadedUpdates = getPromotedPlanScreenUpdate().toObservable();

        return Observable.concat(loading, loadedUpdates).
                onErrorReturnItem(error).subscribeOn(Schedulers.io());
    }

    /**
     * Only the first plan from the repository is used; building the update runs both feature and
     * other-plan lookups, which block, inside the map step.
     */
    private Maybe<PromotedPlanScreenUpdate> getPromotedPlanScreenUpdate() {
        return getPromotedPlanRepository().getPromotedPlanImmediate().toObservable()
                .map((Plan plan) -> new PromotedPlanScreenUpdate(plan, getVisibleFeatures(plan), getHasOtherPlans(plan)))
                .firstElement();
    }

    /**
     * Returns true as soon as another plan has a different name: for plan "Basic" and others
     * ["Basic", "Pro"], "Basic" is skipped and "Pro" gives true. An empty list, or one holding
     * only same-named plans, gives false.
     */
    private boolean getHasOtherPlans(Plan plan) {
        if(new SubscriptionHelper().isUpgradeLinkAvailable()) {
            // upgrade link is available, other plans are not offered here
            return false;
        }
        // blockingGet waits on the current thread, which under getPromotedPlanUpdates is an io
        // scheduler thread.
        final List<Plan> allPlansExceptCurrentImmediate =
                getPromotedPlanRepository().getAllPlansExceptCurrentImmediate().blockingGet();
        for(Plan otherPlan : allPlansExceptCurrentImmediate) {
            if(!plan.getName().equals(otherPlan.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String getFeatureTitle(String featureName) {
        return Controller.getInstance().getLocalization()
                .getLanguageWithSuffixes("promoted_plan_feature_description_title", featureName);
    }

    /**
     * Blocks until every package's features are collected; when the storage Maybe is empty the
     * list simply starts with package features.
     */
    public List<PromotedPlanScreenUpdate.VisibleFeature> getVisibleFeatures(Plan plan) {
        // the storage feature, if any, comes before the package features
        Observable<PromotedPlanScreenUpdate.VisibleFeature> features =
                extractFeaturesFromPackages(plan).
                        startWith(getStorageVisibleFeature(plan).toObservable());
        return features.toList().blockingGet();
    }

    /**
     * Collects the visible features of all the packages of the plan, package by package.
     */
    private Observable<PromotedPlanScreenUpdate.VisibleFeature> extractFeaturesFromPackages(Plan plan){
        // With no packages only the storage entry, if any, can reach the visible list.
        if(plan == null || plan.getPackages() == null || plan.getPackages().size() == 0) {
            return Observable.empty();
        }
        // blockingGet here only gathers the per-package streams; concat then subscribes to them
        // one after another, so features keep the plan's package order.
        Observable<Observable<PromotedPlanScreenUpdate.VisibleFeature>> fmap =
                Observable.fromIterable(plan.getPackages())
                        .map(packag -> extractFeaturesFromSinglePackage(packag));
        return Observable.concat(fmap.toList().blockingGet());
    }

    /**
     * Extracts features from particular feature package
     * @param packag package name used for extarction of the feature from features map. One package
     *               can contain more than one feature at a time.
     * @return Observable of features combining package name
     */
    private Observable<PromotedPlanScreenUpdate.VisibleFeature> extractFeaturesFromSinglePackage(
            String packag) {
       // Uses only the first feature list the repository emits. Duplicates are removed within one
       // package only, so a feature belonging to two packages appears once under each.
       return getUserFeatureRepository().getFeatures().firstElement()
                .flatMapObservable(Observable::fromIterable)
                .filter(feature -> feature.getPackages().contains(packag))
                .map(Feature::getName)
                .toList()
                .map(HashSet<String>::new) // unique elements only
                .map(ArrayList<String>::new)
                .map(featuresNames -> {
                    // sorted alphabetically
                    Collections.sort(featuresNames, (s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));
                    // The list was sorted in place; for example ["tagging", "Antivirus",
                    // "tagging"] becomes the set {tagging, Antivirus} and then ["Antivirus",
                    // "tagging"] under the case-insensitive comparison.
                    return featuresNames;
                }).flatMapObservable(Observable::fromIterable)
                .flatMap(featureName -> getVisibleFeatureMaybe(featureName).toObservable());
    }

    /**
     * A feature is dropped silently when its subtitle text is missing, so only described features
     * reach the screen.
     */
    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> getVisibleFeatureMaybe(String featureName) {
        if(!isFeatureDescriptionAvailable(featureName)) {
            // we do not have description for the feature
            return Maybe.empty();
        }
        return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(getFeatureTitle(featureName),
                getFeatureSubtitle(featureName), getFeatureIcon(featureName)));
    }

    /**
     * Any name not listed here, including the two storage ids, maps to UNDEFINED.
     */
    private PromotedPlanScreenUpdate.VisibleFeature.Icon getFeatureIcon(String featureName) {
        switch (featureName) {
            case "phonebackup":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.BACKUP;
            case "facerecognition":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.FACES;
            case "editpicture":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.EDIT_PICTURES;
            case "tagging":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TAGGING;
            case "antivirus":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.ANTIVIRUS;
            case "montages":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.MONTAGES;
            case "transcoding":
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.TRANSCODING;
            default:
                return PromotedPlanScreenUpdate.VisibleFeature.Icon.UNDEFINED;
        }
    }

    /**
     * Only the subtitle key decides whether a feature is shown; the title key is not checked.
     */
    private boolean isFeatureDescriptionAvailable(String featureName) {
        final String descriptionKey = "promoted_plan_feature_description_subtitle__" + featureName;
        return Controller.getInstance().getLocalization().isKeyPresent(descriptionKey);
    }

    /**
     * Created on first use unless one was injected through withUserFeatureRepository.
     */
    private UserFeatureRepository getUserFeatureRepository() {
        if(userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance();
        }
        return userFeatureRepository;
    }

    /**
     * An unlimited plan gets the unlimited texts; otherwise the limited title has ${QUOTA}
     * replaced by the quota rendered as a human-readable size.
     */
    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> getStorageVisibleFeature(Plan plan) {
        final String title;
        final String subtitle;
        final PromotedPlanScreenUpdate.VisibleFeature.Icon icon;
        if(plan.getNolimit()) {
            title = getFeatureTitle(UNLIMITED);
            subtitle = getFeatureSubtitle(UNLIMITED);
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.UNLIMITED_STORAGE;
        } else {
            try {
                title = getFeatureTitle(LIMITED).replace("${QUOTA}", StringUtil
                        .getFileSizeAsHuman(Long.parseLong(plan.getQuota())));
            } catch (Exception e) {
                return Maybe.empty();
            }
            subtitle = getFeatureSubtitle(LIMITED);
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.LIMITED_STORAGE;
        }
        return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(title, subtitle, icon));
    }

    private String getFeatureSubtitle(String featureName) {
        return Controller.getInstance().getLocalization().
                getLanguageWithSuffixes("promoted_plan_feature_description_subtitle", featureName);
    }

    @NonNull
    private PromotedPlanRepository getPromotedPlanRepository() {
        // Created on first use unless one was injected through withPromotedPlanRepository.
        if(subscriptionHanlder == null) {
            subscriptionHanlder = new PromotedPlanRepository();
        }
        return subscriptionHanlder;
    }

    /**
     * Setter for subscription handler to be used by controller.
     * @param subscriptionHanlder the dependency that we want to inject.
     * @return this controller
     */
    public PromotedPlanScreenController withPromotedPlanRepository(PromotedPlanRepository subscriptionHanlder) {
        this.subscriptionHanlder = subscriptionHanlder;
        return this;
    }

    /**
     * Replaces any repository already created and returns this, so injections can be chained
     * before the first request.
     */
    public PromotedPlanScreenController withUserFeatureRepository(UserFeatureRepository userFeatureRepository) {
        this.userFeatureRepository = userFeatureRepository;
        return this;
    }
}
