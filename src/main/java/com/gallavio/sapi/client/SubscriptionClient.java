package com.gallavio.sapi.client;

import com.gallavio.sapi.IAuthenticatedRestProvider;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Single;
import retrofit2.http.GET;

/**
 * The current subscription of the user. The envelope is returned as is, so callers see the
 * SUB-1002 error of a user with no subscription.
 */
public class SubscriptionClient implements ISubscriptionClient {

    interface SubscriptionSapi {
        @GET("/sapi/subscription?action=get")
        Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription();
    }

    private final SubscriptionSapi sapiService;

    public SubscriptionClient(IAuthenticatedRestProvider restProvider) {
        this.sapiService = restProvider.createAuthenticatedRestService(SubscriptionSapi.class);
    }

    @Override
    public Single<BaseApiWrapper<SubscriptionWrapper>> getSubscription() {
        return sapiService.getSubscription();
    }
}
