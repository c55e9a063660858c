package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.functional.Optional;
import com.gallavio.util.JsonParser;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Pair;
import com.gallavio.util.StringUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;

/**
 * A <code>Store</code> manages the persistent storage of configuration data.
 * Provides a mechanism (based on RxJava2) to get notified when a configuration value gets updated.
 * <p>
 * Values of any type are serialized to JSON strings before being stored.
 *
 * The user of a <code>Store</code> MUST provide an implementation of a storeStringValue and retrieveStringValue method,
 * which are used to store data on a given kind of storage system (e.g. shared preferences in case of android platform).
 *
 * In order to subscribe to updates about a configuration value, use the method getObservable
 */
public abstract class Store {

    private final JsonParser parser = JsonParserImpl.getNewInstance();

    /**
     * Each interested component subscribes to a PublishSubject in order to
     * get notified of a change in the store.
     * The PublisherSubject takes as parameter the Pair<key, value> which has changed
     * i.e. { DEVICE_ID, device_id_value }
     * Subscribers filter the pairs by the key they are interested in.
     */
    private final PublishSubject<Pair<String, Object>> publishSubject = PublishSubject.create();

    protected abstract void storeStringValue(String key, String value);

    protected abstract String retrieveStringValue(String key);

    /**
     * Stores the value of a key as an arbitrary type.
     */
    public final <T> void put(String key, T value) {
        // The value is stored as JSON, but subscribers receive the original object, not one read
        // back from storage.
        storeStringValue(key, parser.toJson(value));

        publishSubject.onNext(new Pair<>(key, value));
    }

    /**
     * value of a key as an arbitrary type, if not present the defaultValue is returned
     */
    public <T> T get(String key, Type type, @NonNull T featureDefaultValue) {
        // A missing or empty stored string yields featureDefaultValue.
        return this.<T>get(key, type).blockingGet(featureDefaultValue);
    }

    public <T> Optional<T> getOptional(String key, Type type) {
        String json = retrieveStringValue(key);
        // An empty stored string is treated the same as a missing key.
        return StringUtil.isNotNullNorEmpty(json) ? Optional.of(parser.fromJson(json, type)) : Optional.empty();
    }

    /**
     * Get the value, wrapped in a Maybe<T> of a key assuming the stored value is of a generic type T
     */
    public <T> Maybe<T> get(String key, Class<T> clazz) {
        return get(key, (Type) clazz);
    }

    /**
     * Get the value, wrapped in a Maybe<T> of a key assuming the stored value is of a generic type T
     */
    public <T> Maybe<T> get(String key, Type type) {
        String json = retrieveStringValue(key);
        return StringUtil.isNotNullNorEmpty(json) ? Maybe.just(parser.<T>fromJson(json, type)) : Maybe.<T>empty();
    }


    /**
     * It returns an <code>Observable</code> object that emits the current value (or the default one)
     * followed by the later updates of the key, skipping consecutive duplicates.
     * <p>
     * It allows the implementation of easy and robust initialization logic at start-up time,
     * coded as an onNext (in the Observer interface) callback function of the returned Observable
     * Example of usage:
     * <code>
     * store.getObservable(FeatureFlag.RENEWED_EDITING_KEY, Boolean.class, false)
     * .doOnError(throwable -> Log.error(TAG, "Caught " + throwable))
     * .doOnNext(flag -> { do something at init for ALL the events and possibly also set initialized=true; })
     * .skipWhile(flag -> !intialized)
     * .doOnNext(flag -> { do something when initialized is already true; })
     * .subscribe();
     * </code>
     */
    public <T> Observable<T> getObservable(String key, Class<T> clazz, T defaultValue) {
        // distinctUntilChanged compares with equals, so putting the current value again emits
        // nothing.
        return Observable
                .concat(getInitialValue(key, clazz, defaultValue), getUpdates(key))
                .distinctUntilChanged();
    }

    private <T> Observable<T> getInitialValue(final String key, Class<T> clazz, T defaultValue) {
        // The value is read when getObservable is called, not on subscribe. The subject does not
        // replay, so puts made before subscribing are not seen.
        return Observable.just(get(key, clazz, defaultValue));
    }

    private <T> Observable<T> getUpdates(String key) {
        // The cast is unchecked. A put of another type under the same key only fails when a
        // subscriber uses the value.
        return publishSubject.filter(pair -> pair.getLeft().equals(key)).map(pair -> (T) pair.getRight());
    }

    public abstract void reset();

}
