/*
 * Presents one plan for purchase. On subscription, states emit loading, then the supplied plan is
 * remembered and shown as ready with its description. Each purchase intent applies the purchaser
 * to that remembered plan and emits purchasing, followed by purchaseSuccessful or error. Both
 * flows are merged into one stream built in the constructor.
 */
package com.gallavio.domain.purchaseuponsignup;

import android.arch.lifecycle.ViewModel;

import com.gallavio.functional.Function;
import com.gallavio.functional.Supplier;
import com.gallavio.sapi.models.subscription.Plan;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

public class PurchaseSinglePlanViewModel extends ViewModel {

    private final Supplier<Single<Plan>> planSupplier;
    private final Supplier<Function<Plan, Completable>> planPurchaser;

    private final Function<Plan, String> planToPlanDescription;

    private final Observable<? extends PurchaseSinglePlanViewState> states;

    private PublishSubject<PurchaseSinglePlanViewIntent> intents = PublishSubject.create();

    private final ObservableTransformer<PurchaseSinglePlanViewIntent, PurchaseSinglePlanViewState> handlePurchaseProcessor;

    /**
     * Set when the supplied plan arrives and read by each purchase; it is null until then.
     */
    private Plan suppliedPlan = null;


    public PurchaseSinglePlanViewModel(Supplier<Single<Plan>> planSupplier,
                                       Supplier<Function<Plan, Completable>> planPurchaser,
                                       Function<Plan, String> planToPlanDescription) {
        this.planSupplier = planSupplier;
        this.planToPlanDescription = planToPlanDescription;
        this.planPurchaser = planPurchaser;

        // flatMap starts a purchase for every intent without waiting for earlier ones, and the
        // intent's own content is not used.
        this.handlePurchaseProcessor = observable -> observable.flatMap(
                purchaseIntent -> buyPlan()
        );

        states = compose();
    }

    private ObservableSource<? extends PurchaseSinglePlanViewState> buyPlan() {
        // The purchaser is fetched anew for each purchase; a completed Completable maps to
        // purchaseSuccessful and any error maps to the error state.
        return planPurchaser.get().apply(suppliedPlan)
                            .toSingleDefault(PurchaseSinglePlanViewState.purchaseSuccessful())
                            .map(successful -> successful)
                            .toObservable()
                            .onErrorReturnItem(PurchaseSinglePlanViewState.error())
                            .startWith(PurchaseSinglePlanViewState.purchasing());
    }

    public Observable<? extends PurchaseSinglePlanViewState> states() { return states; }

    private Observable<? extends PurchaseSinglePlanViewState> compose() {
        Observable<PurchaseSinglePlanViewState> planPurchaseStates =
                intents.compose(handlePurchaseProcessor);

        // A failing plan fetch or description yields the error state in place of ready.
        Observable<PurchaseSinglePlanViewState> startLoadStates =
                planSupplier
                        .get()
                        .toObservable()
                        .doOnNext(plan -> suppliedPlan = plan)
                        .map(planToPlanDescription::apply)
                        .map(PurchaseSinglePlanViewState::ready)
                        .map(viewState -> viewState)
                        .onErrorReturnItem(PurchaseSinglePlanViewState.error());

        return Observable.merge(
                planPurchaseStates,
                startLoadStates)
                .startWith(PurchaseSinglePlanViewState.loading());
    }

    /**
     * Intents pass through a PublishSubject, so intents sent while nothing subscribes to states()
     * are lost, and completion of the given stream completes the subject.
     */
    public void processIntents(Observable<PurchaseSinglePlanViewIntent> intents) {
        intents.subscribe(this.intents);
    }
}
