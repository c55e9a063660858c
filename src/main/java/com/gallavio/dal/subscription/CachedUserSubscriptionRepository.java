/*
 * Serves the user's subscription from SubscriptionCacheManager when the cached response is under a
 * minute old, and otherwise fetches it through RemoteSubscriptionRepository. That repository
 * writes the fresh response into the same cache manager, so later calls within the minute skip the
 * server.
 */
package com.gallavio.dal.subscription;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * An IUserSubscriptionRepository implementation with caching.
 */
public class CachedUserSubscriptionRepository implements IUserSubscriptionRepository {

    private final static String TAG_LOG = "CachedUserSubscriptionRepository";

    /**
     * Freshness window in milliseconds, compared with the gap between the response time and now.
     */
    private final static int CACHE_EXPIRATION_TIME = 60 * 1000; // 1 minute

    private final RemoteSubscriptionRepository subscriptionRepository;
    private final SubscriptionCacheManager cacheManager;

    public CachedUserSubscriptionRepository(
            RemoteSubscriptionRepository subscriptionRepository,
            SubscriptionCacheManager cacheManager) {

        this.subscriptionRepository = subscriptionRepository;
        this.cacheManager = cacheManager;
    }

    @Override
    public Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription() {
        // A missing or stale cache entry leaves the Maybe empty, which falls through to the server
        // Single. The whole chain is subscribed on the io scheduler.
        return getSubscriptionFromCache()
                .switchIfEmpty(getSubscriptionFromServer().toMaybe())
                .toSingle()
                .subscribeOn(Schedulers.io());
    }

    private Single<BaseApiWrapper<SubscriptionWrapper>> getSubscriptionFromServer() {
        return subscriptionRepository.getSubscription();
    }

    private Maybe<BaseApiWrapper<SubscriptionWrapper>> getSubscriptionFromCache() {
        return cacheManager.getFromCache()
                .filter(wrapper -> isNotExpired(wrapper));
    }

    private boolean isNotExpired(BaseApiWrapper wrapper) {
        Long currentTime = System.currentTimeMillis();
        // The absolute difference means a response stamped up to a minute in the future also
        // counts as fresh. For example, a stamp 30,000 ms ago gives 30000 < 60000, which is fresh,
        // while 90,000 ms ago is stale.
        long timeDiff = Math.abs(wrapper.getResponsetime() - currentTime);
        return timeDiff < CACHE_EXPIRATION_TIME;
    }
}
