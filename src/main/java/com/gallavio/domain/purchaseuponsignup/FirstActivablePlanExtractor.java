/*
 * Picks the first plan flagged activateable from the handler's available plans, as a Single
 * supplier. Plans are fetched on the io scheduler, emitted one by one in vector order and
 * filtered. When none qualifies, the Single fails with NoSuchElementException.
 */
package com.gallavio.domain.purchaseuponsignup;

import android.util.Log;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.functional.Supplier;
import com.gallavio.sapi.models.subscription.Plan;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Vector;

/**
 * Returns the first activable plan among the available subscription plans
 */
public class FirstActivablePlanExtractor implements Supplier<Single<Plan>> {

    private static final String TAG_LOG = "FirstActivablePlanExtractor";

    private final SubscriptionHandler subscriptionHandler;

    public FirstActivablePlanExtractor(SubscriptionHandler subscriptionHandler) {
        this.subscriptionHandler = subscriptionHandler;
    }

    @Override
    public Single<Plan> get() {
        return getPlans()
                    .subscribeOn(Schedulers.io())
                    .flatMapObservable(Observable::fromIterable)
                    .filter(Plan::getActivateable)
                    .firstOrError();
    }

    /**
     * A fetch failure is logged and replaced by an empty vector, so in get it surfaces as the
     * no-match error rather than the original exception.
     */
    private Single<Vector <Plan>> getPlans(){
        return Single.fromCallable(
                        () -> {
                            Vector<Plan> plans = new Vector<>();
                            try {
                                plans = subscriptionHandler.getAvailableSubscriptionPlans(true);


                            } catch (Exception e){
                                Log.e(TAG_LOG, "unable to get subscriptions", e);
                                e.printStackTrace();
                            }

                            return plans;
                        }
                );
    }
}
