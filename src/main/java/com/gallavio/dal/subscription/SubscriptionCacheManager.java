/*
 * Caches a single subscription response as a JSON string in the Store under a fixed key. Gson
 * writes and parses it with the full generic wrapper type.
 */
package com.gallavio.dal.subscription;

import com.gallavio.client.controller.Store;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import io.reactivex.Maybe;

/**
 * Keeps the last subscription response in the app store, as JSON, with its responsetime.
 */
public class SubscriptionCacheManager {

    private static final String STORE_KEY_SUBSCRIPTION = "subscription_cache";

    private static final Type WRAPPER_TYPE = new TypeToken<BaseApiWrapper<SubscriptionWrapper>>() {
    }.getType();

    private final Store store;
    private final Gson gson = new Gson();

    public SubscriptionCacheManager(Store store) {
        this.store = store;
    }

    public Maybe<BaseApiWrapper<SubscriptionWrapper>> getFromCache() {
        // The store is read only when the Maybe is subscribed; a null result makes it complete
        // empty, and a parse failure becomes an error.
        return Maybe.fromCallable(() -> {
            String json = store.get(STORE_KEY_SUBSCRIPTION, String.class, null);
            if (json == null) {
                return null;
            }
            BaseApiWrapper<SubscriptionWrapper> wrapper = gson.fromJson(json, WRAPPER_TYPE);
            // An entry without a responsetime counts as absent.
            return wrapper != null && wrapper.getResponsetime() != null ? wrapper : null;
        });
    }

    public void writeToCache(BaseApiWrapper<SubscriptionWrapper> wrapper) {
        // Writing replaces any earlier cached response.
        store.put(STORE_KEY_SUBSCRIPTION, gson.toJson(wrapper, WRAPPER_TYPE));
    }
}
