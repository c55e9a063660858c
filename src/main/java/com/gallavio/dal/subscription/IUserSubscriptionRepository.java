package com.gallavio.dal.subscription;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Single;

/**
 * Abstraction to write repositories with caching capabilities.
 */
public interface IUserSubscriptionRepository {

    /**
     * Emits the user's subscription; implementations choose between the cache and the server.
     */
    Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription();
}
