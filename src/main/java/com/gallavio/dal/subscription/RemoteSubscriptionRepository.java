/*
 * Fetches the subscription from ISubscriptionClient on the io scheduler and stores each successful
 * response through SubscriptionCacheManager, the store that CachedUserSubscriptionRepository reads
 * from.
 */
package com.gallavio.dal.subscription;

import com.gallavio.sapi.client.ISubscriptionClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * An IUserSubscriptionRepository implementation that always queries the server
 * and stores the result in the cache.
 */
public class RemoteSubscriptionRepository implements IUserSubscriptionRepository {

    private final ISubscriptionClient client;
    private final SubscriptionCacheManager cacheManager;

    public RemoteSubscriptionRepository(ISubscriptionClient client, SubscriptionCacheManager cacheManager) {
        this.client = client;
        this.cacheManager = cacheManager;
    }

    @Override
    public Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription() {
        // doOnSuccess runs only on a successful response, so a failed request leaves any existing
        // cache entry untouched and passes the error on to the subscriber.
        return client.getSubscription()
                .subscribeOn(Schedulers.io())
                .doOnSuccess(cacheManager::writeToCache);
    }
}
