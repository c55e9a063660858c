/*
 * Reads, caches and changes the current user's server-side features. getFeatures serves the list
 * stored in the Controller store under FEATURES while it is under one minute old; otherwise it
 * queries the server, which also refreshes that stored copy. activate and disable post the change
 * and then refetch, so the cache follows the server. getInstance hands out one shared instance.
 * Server calls go through a SapiHandler that is built lazily from the Controller configuration
 * unless one was injected.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.sapi.models.features.FeaturesWrapper;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class UserFeatureRepository implements FeatureActivator {

    protected static final String FEATURES = "features";

    /**
     * Cache lifetime in milliseconds: 60 * 1000 = 60000, one minute.
     */
    static final int CACHE_EXPIRATION_TIME = 60 * 1000;

    private static final String ACTION_DISABLE  = "deactivate";
    private static final String ACTION_ACTIVATE = "activate";

    private static final String TAG_LOG = UserFeatureRepository.class.getSimpleName();

    private static UserFeatureRepository instance;

    private        SapiHandler sapiHandler;

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    public UserFeatureRepository withSapiHandler(SapiHandler sapiHandler) {
        setSapiHandler(sapiHandler);
        return this;
    }

    /**
     * Lazily creates the one shared instance on first call; the private constructor keeps other
     * code from creating more.
     */
    public static UserFeatureRepository getInstance() {
        if (instance == null) {
            instance = new UserFeatureRepository();
        }
        return instance;
    }

    private UserFeatureRepository() {
    }

    public SapiHandler getSapiHandler() {
        if (this.sapiHandler == null) {
            this.sapiHandler =
                new SapiHandler(Controller.getInstance().getConfiguration(),
                                Controller.getInstance().getConfiguration().getCredentialsProvider());
        }

        return this.sapiHandler;
    }

    /**
     * A fresh stored copy wins, and only an empty cache result subscribes to the server query. If
     * both are empty, for instance after a failed request with nothing cached, the Observable
     * completes without emitting a list.
     */
    public Observable<List<Feature>> getFeatures() {
        return getFeaturesFromCache()
                   .observeOn(Schedulers.io())
                   .switchIfEmpty(getFeaturesFromServer())
                   .toObservable();
    }

    /**
     * Empty when nothing is stored or the stored response is too old. A fresh response with no
     * data or no feature list maps to an empty list rather than to empty.
     */
    protected Maybe<List<Feature>> getFeaturesFromCache() {
        Type type = new TypeToken<BaseApiWrapper<FeaturesWrapper>>() {
        }.getType();

        return Controller.getInstance()
                         .getStore()
                         .<BaseApiWrapper<FeaturesWrapper>>get(UserFeatureRepository.FEATURES, type)
                         .filter(featuresWrapperBaseApiWrapper -> isNotExpired(featuresWrapperBaseApiWrapper))
                         .map(featuresWrapperBaseApiWrapper -> getFeatures(featuresWrapperBaseApiWrapper));
    }

    /**
     * Uses the absolute gap, so response times up to a minute in the future also count as fresh. A
     * response time 30000 ms ago passes; one 90000 ms ago fails.
     */
    private boolean isNotExpired(BaseApiWrapper<FeaturesWrapper> featuresWrapperBaseApiWrapper) {
        return Math.abs(featuresWrapperBaseApiWrapper.getResponsetime() - System.currentTimeMillis()) <
               UserFeatureRepository.CACHE_EXPIRATION_TIME;
    }

    private List<Feature> getFeatures(BaseApiWrapper<FeaturesWrapper> baseApiWrapper) {
        if (baseApiWrapper.getData() == null || baseApiWrapper.getData().getFeatures() == null) {
            return Arrays.asList();
        } else {
            return baseApiWrapper.getData().getFeatures();
        }
    }

    /**
     * Every failure ends as an empty Maybe. Exceptions are caught and logged inside, a null return
     * from the callable completes empty, and onErrorComplete turns any remaining error into
     * completion. Only a response without an error and with data is stored, replacing the cached
     * copy and its response time.
     */
    private Maybe<List<Feature>> getFeaturesFromServer() {
        Maybe<List<Feature>> ret =  Maybe
            .fromCallable(() -> {
                try {
                    Log.debug(TAG_LOG, "getting features from server");
                    JSONObject json = getSapiHandler().query(FEATURES,
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             "GET");


                    Type featureWrapperType = new TypeToken<BaseApiWrapper<FeaturesWrapper>>() {
                    }.getType();

                    Log.debug(TAG_LOG, "features from server: " + json.toString());

                    BaseApiWrapper<FeaturesWrapper> baseApiWrapper =
                        JsonParserImpl.getNewInstance().fromJson(json.toString(), featureWrapperType);

                    if (baseApiWrapper.getError() == null && baseApiWrapper.getData() != null) {
                        persist(baseApiWrapper);
                        return baseApiWrapper.getData().getFeatures();
                    }

                } catch (Exception e) {
                    Log.error(TAG_LOG, "error getting features from server", e);
                }

                Log.debug(TAG_LOG, "unable to get features from server, returning empty");

                return null;

            }).subscribeOn(Schedulers.io())
                    .onErrorComplete();

        return ret;


    }

    private void persist(BaseApiWrapper<FeaturesWrapper> baseApiWrapper) {
        Controller.getInstance().getStore().put(FEATURES, baseApiWrapper);
    }

    @Override
    public Completable activate(Feature feature) {

        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }

        Completable completable = Completable.fromCallable(
            getActivateCallable(feature)).andThen(getFeaturesFromServer().ignoreElement());

        completable = completable.subscribeOn(Schedulers.io());

        return completable;
    }

    private Callable<Void> getActivateCallable(Feature feature) {
        return () -> {
            try {
                getSapiHandler().query(UserFeatureRepository.FEATURES + "/" + feature.getName(),
                                       UserFeatureRepository.ACTION_ACTIVATE,
                                       null,
                                       null,
                                       null,
                                       "POST");
            } catch (HttpErrorException e) {
                // A 304 Not Modified response is treated as success, so activating an already
                // active feature completes normally; any other HTTP error propagates.
                if (e.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw e;
                }
            }

            return null;
        };
    }

    /**
     * Unlike activate, the refetch is subscribed separately in doOnComplete, so this Completable
     * finishes without waiting for the refreshed list.
     */
    public Completable disable(Feature feature) {
        if (feature.getName() == null) {
            return Completable.error(new NullPointerException());
        }

        Completable completable = Completable.fromCallable(getDisableCallable(feature))
                                             .doOnComplete(() -> getFeaturesFromServer().subscribe());

        completable = completable.subscribeOn(Schedulers.io());

        return completable;
    }

    private Callable<Void> getDisableCallable(Feature feature) {
        return () -> {
            try {
                Log.debug(TAG_LOG, () -> "Disabling feature " + feature.getName());
                getSapiHandler().query(UserFeatureRepository.FEATURES + "/" + feature.getName(),
                                       UserFeatureRepository.ACTION_DISABLE,
                                       null,
                                       null,
                                       null,
                                       "POST");
            } catch (HttpErrorException e) {
                // Handled as in activation: 304 counts as success, and other HTTP errors fail the
                // Completable.
                if (e.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw e;
                }
            }

            return null;
        };
    }


    /**
     * Each constant carries the name that getFeature matches against the feature names returned by
     * the server.
     */
    public enum UserFeature {
        PHONEBACKUP("phonebackup"),
        FACERECOGNITION("facerecognition");

        private final String name;

        UserFeature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Emits the first feature whose name equals the constant's name, or nothing if none matches.
     * The list comes from getFeatures, so the one-minute cache rule applies.
     */
    public Observable<Feature> getFeature(UserFeature userFeature) {
        return getFeatures().flatMap(features -> extractFeature(features, userFeature).toObservable());
    }

    private Maybe<Feature> extractFeature(List<Feature> features, UserFeature userFeature) {
        return Observable.fromIterable(features)
                         .filter(feature -> feature.getName().equals(userFeature.getName()))
                         .firstElement();
    }
}
