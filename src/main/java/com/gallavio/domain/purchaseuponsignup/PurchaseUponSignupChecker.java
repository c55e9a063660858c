/*
 * Decides whether to offer a purchase right after signup. It answers false without asking the
 * server when subscriptions are disabled or the server lacks the PURCHASE_UPON_SIGNUP capability.
 * Otherwise it fetches the subscription and answers true only when the response carries error code
 * SUB-1002. A failed request also yields false.
 */
package com.gallavio.domain.purchaseuponsignup;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.dal.subscription.IUserSubscriptionRepository;
import com.gallavio.functional.Supplier;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.SubscriptionWrapper;

import io.reactivex.Single;

public class PurchaseUponSignupChecker implements Supplier<Single<Boolean>> {

    private final IUserSubscriptionRepository subscriptionRepository;

    private final Configuration configuration;

    private final FeaturesHelper featuresHelper;

    public PurchaseUponSignupChecker(IUserSubscriptionRepository subscriptionRepository,
                                     Configuration configuration,
                                     FeaturesHelper featuresHelper) {
        this.subscriptionRepository = subscriptionRepository;
        this.configuration = configuration;
        this.featuresHelper = featuresHelper;
    }

    @Override
    public Single<Boolean> get() {

        if (!configuration.getSubscriptionsEnabled()) {
            return Single.just(false);
        }

        if (!featuresHelper.isSupported(ServerCaps.Feature.PURCHASE_UPON_SIGNUP)) {
            return Single.just(false);
        }


        return subscriptionRepository
                .getSubscription()
                .map(this::hasSub1002ErrorCode)
                .onErrorReturnItem(false);
    }

    /**
     * A response without an error gives false. With an error, the code must equal SUB-1002
     * exactly, and a null code throws inside map, which onErrorReturnItem turns into false.
     */
    private boolean hasSub1002ErrorCode(BaseApiWrapper<SubscriptionWrapper> wrapper) {
        if (wrapper.getError() == null) {
            return false;
        } else {
            return wrapper.getError().getCode().equals("SUB-1002");
        }
    }
}
