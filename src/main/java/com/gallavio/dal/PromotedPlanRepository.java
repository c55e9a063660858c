/*
 * Downloads the subscription plan list from the server into the shared store kept by Controller
 * under the PLANS key. It then reads that stored copy back to choose one plan to promote, or to
 * list the plans other than the current one. Only fetch calls the server, so the read methods see
 * nothing until a fetch has stored data. Selection runs the stored list through the predicate
 * fields, so the customization flag and each plan's activateable flag, business value and message
 * code decide what is offered.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.sapi.models.subscription.PlansWrapper;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.JsonParserImpl;
import com.gallavio.util.Log;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PromotedPlanRepository {
    private static final String TAG_LOG = PromotedPlanRepository.class.getSimpleName();
    private static final String PLANS = "subscription/plan";

    private SapiHandler sapiHandler;

    private final Predicate<? super Plan> isNotCurrentPlan      = plan -> !isCurrentPlan(plan);
    /**
     * A null business value fails here instead of unboxing, so plans without a value are never
     * promoted.
     */
    private       Predicate<? super Plan> hasBusinessValueGreaterThan0 = plan -> plan.getBusinessvalue() != null
                                                                                  && plan.getBusinessvalue() > 0;
    /**
     * When the customization enables showing inactive subscriptions, every plan passes; otherwise
     * the plan's own activateable flag decides, and the flag is read again on each test.
     */
    private       Predicate<? super Plan> hasProperActivateableState   = plan -> Controller.getInstance()
                                                                                           .getCustomization()
                                                                                           .isShowInactiveSubscriptionsEnabled()
                                                                                 ? true : plan.getActivateable();


    /**
     * Errors from the query or parsing are logged and swallowed by onErrorComplete, so subscribers
     * always see completion. A response with an error or no data also completes, leaving any
     * earlier stored plans in place.
     */
    public Completable fetch() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                SapiHandler sapiHandler = getSapiHandler();

                JSONObject json = sapiHandler.query(PLANS, "get", null, null, null, "GET");

                Type planWrapperType = new TypeToken<BaseApiWrapper<PlansWrapper>>() {
                }.getType();

                Log.debug(TAG_LOG, "plans from server: " + json.toString());

                BaseApiWrapper<PlansWrapper> baseApiWrapper =
                    JsonParserImpl.getNewInstance().fromJson(json.toString(), planWrapperType);

                if (baseApiWrapper.getError() == null && baseApiWrapper.getData() != null) {
                    persist(baseApiWrapper);
                }
            }
        })
                        .doOnError(e -> Log.error(TAG_LOG, "Error fetching subscriptions to select promoted plan", e))
                        .onErrorComplete()
                        .subscribeOn(Schedulers.io());
    }

    private void persist(BaseApiWrapper<PlansWrapper> baseApiWrapper) {
        Controller.getInstance().getStore().put(PLANS, baseApiWrapper);
    }

    public PromotedPlanRepository withSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
        return this;
    }

    public SapiHandler getSapiHandler() {
        if (this.sapiHandler == null) {
            this.sapiHandler =
                new SapiHandler(Controller.getInstance().getConfiguration(),
                                Controller.getInstance().getConfiguration().getCredentialsProvider());
        }

        return this.sapiHandler;
    }

    public Maybe<Plan> getPromotedPlanImmediate() {
        return getPlansList().flatMap(plans -> getPromotedPlan(plans));
    }

    /**
     * Empty when nothing is stored under PLANS, as before the first successful fetch; otherwise
     * emits the plan list of the stored wrapper.
     */
    private Maybe<List<Plan>> getPlansList() {
        Type planWrapperType = new TypeToken<BaseApiWrapper<PlansWrapper>>() {
        }.getType();

        return Controller.getInstance()
                         .getStore()
                         .<BaseApiWrapper<PlansWrapper>>get(PLANS, planWrapperType)
                         .map(wrapper -> wrapper.getData().getPlans());
    }

    /**
     * Keeps plans passing the activateable and positive business value tests, then promotes the
     * single highest-valued plan. For values 5, 3 and 5 the sorted list starts 5, 5, and the tie
     * yields empty. For 7, 5 and 3 the plan valued 7 is chosen.
     */
    protected Maybe<Plan> getPromotedPlan(List<Plan> plans) {
        List<Plan> planList = Observable.fromIterable(plans)
                                        .filter(hasProperActivateableState)
                                        .filter(hasBusinessValueGreaterThan0)
                                        .toList()
                                        .blockingGet();

        if (planList.size() == 0) {
            return Maybe.empty();
        }

        // An ascending sort followed by a reverse gives descending order, putting the highest
        // business value first.
        Collections.sort(planList, (plan1, plan2) -> plan1.getBusinessvalue().compareTo(plan2.getBusinessvalue()));
        Collections.reverse(planList);

        if (planList.size() > 1) {
            if (planList.get(0).getBusinessvalue().equals(planList.get(1).getBusinessvalue())) {
                return Maybe.empty();
            }
        }

        Plan promotedPlan = planList.get(0);
        Log.debug(TAG_LOG, "promoted plan is " + promotedPlan.getName());

        // With an upgrade link available, the top plan is returned even if it is the current one;
        // only without that link is the current plan suppressed.
        if (new SubscriptionHelper().isUpgradeLinkAvailable()) {
            return Maybe.just(promotedPlan);
        }

        // check if we are not in the promoted plan
        if (isCurrentPlan(promotedPlan)) {
            Log.debug(TAG_LOG, "We are already in the promoted plan, returning empty");
            return Maybe.empty();
        } else {
            return Maybe.just(promotedPlan);
        }
    }

    /**
     * A plan counts as current only when its message code equals this fixed code; isNotCurrentPlan
     * keeps every other plan.
     */
    private boolean isCurrentPlan(Plan plan) {
        return "NA-000".equals(plan.getMessagecode());
    }

    /**
     * Unlike getPromotedPlan, business value is not checked here. An empty store maps to an empty
     * list, so the Single always emits a list, possibly an empty one.
     */
    public Single<List<Plan>> getAllPlansExceptCurrentImmediate() {
        return getPlansList().toSingle(Arrays.asList())
                             .flatMapObservable(list -> Observable.fromIterable(list))
                             .filter(hasProperActivateableState)
                             .filter(isNotCurrentPlan)
                             .toList();
    }
}
