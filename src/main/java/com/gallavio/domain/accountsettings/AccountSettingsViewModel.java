/*
 * Turns account-settings intents into one merged stream of view states. UIReady emits a loading
 * state, then the last remote state kept in the LruCache if there is one, then a state freshly
 * built from the quota and subscription handlers, which is written back to that cache. A confirmed
 * cancellation runs the cancel call and refreshes the state; on failure it re-emits the cached
 * state followed by an error state. The other two intents each map to a single state. init must
 * run before intents arrive, because the quota handler, localization and cache are only assigned
 * there.
 */
package com.gallavio.domain.accountsettings;

import android.util.LruCache;

import com.gallavio.client.account.AccountQuota;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.functional.Optional;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.ui.common.BaseViewModel;
import com.gallavio.ui.common.MviIntent;
import com.gallavio.ui.common.MviViewState;
import com.gallavio.util.DateUtil;
import com.gallavio.util.RxLog;
import com.gallavio.util.StringUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;

import java.util.List;
import java.util.Vector;

/**
 * ViewModel for the account settings screen, implemented following Unidirectional UI Architecture.
 */
public class AccountSettingsViewModel extends BaseViewModel<MviIntent, MviViewState> {

    /**
     * Resolves to "AccountSettingsDefaultViewState_LAST_REMOTE_STATE". The remote builder stores
     * its result under this key, and the cache reader looks it up.
     */
    protected static final String CACHE_KEY = AccountSettingsViewState.AccountSettingsDefaultViewState.class.getSimpleName() + "_LAST_REMOTE_STATE";

    private AccountQuotaHandler accountQuotaHandler;
    /**
     * Built from the Controller configuration at construction, then replaced by the handler passed
     * to init.
     */
    private SubscriptionHandler subscriptionHandler = new SubscriptionHandler(Controller.getInstance().getConfiguration());
    private LruCache<String, Object> cache;
    private Localization localization;

    @Override
    protected Observable<MviViewState> composeViewStates(Observable<MviIntent> intents) {
        // Each intent type is handled in its own branch and the outputs are merged, so states from
        // different intents can interleave. For UIReady, concat keeps the cached state ahead of
        // the remote one, and startWith puts the loading state before both.
        return Observable.merge(
                intents.ofType(AccountSettingsIntent.UIReady.class)
                        .flatMap(intent -> Observable.concat(retrieveViewStateCacheObservable(),
                                retrieveViewStateRemoteObservable())
                                .startWith(new AccountSettingsViewState.AccountSettingsLoadingViewState())),
                intents.ofType(AccountSettingsIntent.UpgradeButtonClick.class)
                        .map(intent -> new AccountSettingsViewState.AccountSettingsShowSubscriptionState()),
                intents.ofType(AccountSettingsIntent.ConfirmCancelCurrentSubscription.class)
                        .compose(this.cancelSubscriptionProcessor),
                intents.ofType(AccountSettingsIntent.StartCancelCurrentSubscription.class)
                        .compose(this.startCancelSubscriptionProcessor))
                .compose(RxLog.log("STATE"));
    }

    public void init(AccountQuotaHandler accountQuotaHandler,
                     SubscriptionHandler subscriptionHandler,
                     Localization localization,
                     LruCache<String, Object> cache) {
        super.init();

        this.accountQuotaHandler = accountQuotaHandler;
        this.subscriptionHandler = subscriptionHandler;
        this.cache = cache;
        this.localization = localization;
    }

    private Observable<MviViewState> retrieveViewStateCacheObservable() {
        // The cache is read afresh on each call, so it returns whatever the latest remote build
        // stored. A miss yields an empty Observable rather than a null item.
        MviViewState state = (MviViewState) cache.get(CACHE_KEY);
        return state == null
                ? Observable.empty()
                : Observable.just(state);
    }

    private Observable<MviViewState> retrieveViewStateRemoteObservable() {
        // The blocking build runs on the subscribing thread when subscribed. A failure yields no
        // state at all, so the view keeps whatever was emitted before.
        return Maybe.<MviViewState>fromCallable(this::retrieveViewStateRemote)
                // Catches errors here, so we don't break the observable
                .onErrorComplete()
                .toObservable();
    }

    private MviViewState retrieveViewStateRemote() throws Exception {
        // An unlimited quota shows a localized label instead of a size, and its progressVisible is
        // false.
        AccountQuota quota = accountQuotaHandler.getAndUpdateAccountQuota();
        String quotaToShow = quota.isUnlimited()
                ? localization.getLanguage("account_settings_storage_unlimited")
                : StringUtil.getFileSizeAsHuman(quota.getQuota());

        Vector<Plan> plans = subscriptionHandler.getAvailableSubscriptionPlans(false);
        SubscriptionInfo currentSubscriptionInfo = this.subscriptionHandler.getCurrentSubscriptionInfo();
        // A null current subscription becomes an empty Optional, so no active plan is searched
        // for.
        Optional<Plan> currentPlan = retrievePlanForSubscription(Optional.ofNullable(currentSubscriptionInfo), plans);

        SubscriptionHelper subscriptionHelper = new SubscriptionHelper();

        // The upgrade control shows when either the subscription button or the upgrade link is
        // available.
        boolean upgradeVisible = subscriptionHelper.isSubscriptionButtonAvailable() || subscriptionHelper.isUpgradeLinkAvailable();
        boolean terminateVisible = subscriptionHelper.isTerminateButtonAvailable();
        MviViewState state = new AutoValue_AccountSettingsViewState_AccountSettingsDefaultViewState(
                quotaToShow,
                computePercentage(quota.getUsed(), quota.getQuota()),
                !quota.isUnlimited(),
                getStringWithFileSize(AccountSettingsViewModel.this.localization, "account_settings_storage_used", quota.getUsed()),
                getStringWithFileSize(AccountSettingsViewModel.this.localization, "account_settings_storage_trash", quota.getSoftdeleted()),
                upgradeVisible, terminateVisible,
                retrieveActiveSubscriptionView(currentPlan, currentSubscriptionInfo),
                retrieveInactiveSubscriptionView(plans, currentSubscriptionInfo));

        // Stored before returning so that the next UIReady, or a failed cancellation, can show
        // this state at once.
        this.cache.put(CACHE_KEY, state);
        return state;
    }

    private static Optional<Plan> retrievePlanForSubscription(Optional<SubscriptionInfo> currentSubscription, List<Plan> plans) {
        // Picks the first plan whose name equals the subscription's plan, whose price is not 0.0
        // and whose period is not "forever". blockingFirst(null) yields null when no plan
        // qualifies, and an absent subscription skips the search.
        return currentSubscription.map(subscription -> Observable.fromIterable(plans)
                .filter(plan -> plan.getName().equals(subscription.getPlan()))
                .filter(plan -> plan.getPrice() != 0.0)
                .filter(plan -> !"forever".equals(plan.getPeriod()))
                .blockingFirst(null));
    }

    private static String getStringWithFileSize(Localization localization, String key, long size) {
        // String.replace substitutes every "${N}" in the localized text with the human-readable
        // size.
        return localization.getLanguage(key).replace("${N}", StringUtil.getFileSizeAsHuman(size));
    }

    private int computePercentage(long occupedSpace, long quota) {
        // The division is done in double so the fraction isn't truncated by integer division. For
        // example, 250 used of 1000 gives 0.25, which times 100 rounds to 25.
        return (int) Math.round((occupedSpace / (double) quota) * 100);
    }

    private Optional<AccountSettingsViewState.SubscriptionViewState> retrieveActiveSubscriptionView(Optional<Plan> activePlan, SubscriptionInfo subscriptionInfo) {
        // The active view uses the plan's display name, with the next renewal date as expiry and
        // nothing added. getNextRenewal is only reached when a plan was found, which requires a
        // non-null current subscription.
        return activePlan.map(plan -> new AutoValue_AccountSettingsViewState_SubscriptionViewState(true,
                plan.getDisplayname(),
                computeExpirationDate(Optional.ofNullable(subscriptionInfo.getNextRenewal()), Optional.empty())));
    }

    private Optional<AccountSettingsViewState.SubscriptionViewState> retrieveInactiveSubscriptionView(List<Plan> plans, SubscriptionInfo subscriptionInfo) throws Exception {
        // Takes the first history entry marked "migrated" that still has remaining time above
        // zero. An entry with no remaining time counts as 0 and is skipped, and blockingGet gives
        // null when nothing matches.
        SubscriptionInfo prevSubscription = Observable.fromIterable(subscriptionHandler.getSubscriptionHistory())
                .filter(info -> info.hasStatus("migrated"))
                .filter(info -> info.getRemainingTime().orElse(0L) > 0)
                .firstElement()
                .blockingGet();

        Optional<Plan> prevPlan = retrievePlanForSubscription(Optional.ofNullable(prevSubscription), plans);

        // The inactive view's expiry is the current subscription's next renewal date, pushed later
        // by the migrated subscription's remaining time.
        return prevPlan.map(plan -> new AutoValue_AccountSettingsViewState_SubscriptionViewState(false,
                plan.getDisplayname(),
                computeExpirationDate(Optional.ofNullable(subscriptionInfo.getNextRenewal()), prevSubscription.getRemainingTime())));
    }

    protected Optional<String> computeExpirationDate(Optional<String> subDate, Optional<Long> subRemaining) {
        // An empty date gives an empty result, whatever the remaining time.
        return subDate.map(date -> {
            // Remaining time is added as milliseconds to the parsed date. For example, a remaining
            // 86,400,000 moves the expiry one day later.
            long expires = DateUtil.parseDateTime(date).getTime().getTime() + subRemaining.orElse(0L);
            String formattedDate = this.localization.getDateFormattedLikeOSSettings(expires);
            // Every "${DATE}" in the localized template is replaced with the expiry formatted like
            // the device settings.
            return StringUtil.replaceAll(
                    this.localization.getLanguage("subscription_expires_on"),
                    "${DATE}",
                    formattedDate);
        });
    }

    /**
     * switchMap disposes an in-flight cancellation chain when a newer confirm intent arrives.
     */
    private ObservableTransformer<? super AccountSettingsIntent.ConfirmCancelCurrentSubscription, ? extends MviViewState> cancelSubscriptionProcessor = upstream -> upstream.switchMap(intent -> cancelSubscription());

    private ObservableSource<MviViewState> cancelSubscription() {
        // The chain emits loading first, then makes the blocking cancel call, then emits
        // SubscriptionCancelled, then a refreshed remote state. concatWith keeps that order and
        // starts each step only after the previous one completes.
        return Observable.<MviViewState>just(new AccountSettingsViewState.AccountSettingsLoadingViewState())
                .concatWith(Single.<MviViewState>fromCallable(() -> {
                    // If this throws, SubscriptionCancelled and the refresh are skipped and the
                    // error handler below takes over.
                    this.subscriptionHandler.cancelSubscriptionPlan();
                    return new AccountSettingsViewState.SubscriptionCancelled();
                }).toObservable())
                .concatWith(retrieveViewStateRemoteObservable())
                .onErrorResumeNext(error -> {
                    // On failure, the cached last remote state, if any, is re-emitted before the
                    // error state that carries the throwable. The screen thus returns to its
                    // previous content and then reports the error.
                    Observable<MviViewState> nextState = Observable.just(AccountSettingsViewState.ErrorDuringCancel.from(error));
                    return retrieveViewStateCacheObservable().concatWith(nextState);
                });
    }

    private ObservableTransformer<? super AccountSettingsIntent.StartCancelCurrentSubscription, ? extends MviViewState> startCancelSubscriptionProcessor = upstream -> upstream.switchMap(intent -> startCancelSubscription());

    private ObservableSource<MviViewState> startCancelSubscription() {
        String title = localization.getLanguage("app_name");
        // The app name replaces each "${APP_NAME}" in the localized confirmation text.
        String message = localization.getLanguage("terminate_service_dialog_message").replace("${APP_NAME}", title);
        return Observable.just(AccountSettingsViewState.CancelSubscriptionConfirmation.withMessage(message));
    }
}
