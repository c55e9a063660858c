/*
 * Fetches the subscription in its SAPI envelope as a single-result RxJava stream.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Single;

public interface ISubscriptionClient {

    Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription();
}
