/*
 * Shows the account's storage usage and subscriptions and lets the user upgrade or cancel the
 * current subscription, in an intent/state loop with AccountSettingsViewModel. Button clicks, the
 * cancel-confirmation dialog and a UIReady signal sent on every resume become intents, merged into
 * one stream that is handed to the view model in onViewCreated. In onStart the fragment subscribes
 * to the view model's states, splitting them by class into overloaded render methods that update
 * views, show dialogs or messages, or open a subscription screen. Confirming cancellation feeds a
 * new intent back through the same stream, closing the loop.
 */
package com.gallavio.ui.accountsettings;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.dal.PromotedPlanRepository;
import com.gallavio.domain.accountsettings.AccountSettingsIntent;
import com.gallavio.domain.accountsettings.AccountSettingsViewModel;
import com.gallavio.domain.accountsettings.AccountSettingsViewState;
import com.gallavio.functional.Optional;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.common.MviIntent;
import com.gallavio.util.RXUtils;
import com.jakewharton.rxbinding2.view.RxView;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class AndroidAccountSettingsStorage extends BasicFragment {

    /**
     * Obtained and initialized in onViewCreated; onStart reads its states, which relies on the
     * view being created before the fragment starts.
     */
    AccountSettingsViewModel accountSettingsViewModel;

    /**
     * Carries UIReady intents from update; a PublishSubject holds no value, so an intent reaches
     * only observers subscribed at the moment it is emitted.
     */
    PublishSubject<MviIntent> mviIntents = PublishSubject.create();

    /**
     * Receives ConfirmCancelCurrentSubscription when the user proceeds in the dialog shown by
     * render(CancelSubscriptionConfirmation).
     */
    private final PublishSubject<MviIntent> confirmCancelSubscriptionIntents = PublishSubject.create();

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fra_account_settings_storage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment through ViewModelProviders, so the same view model is returned
        // while the fragment is retained; init receives new handlers built over the Controller's
        // configuration each time the view is created.
        accountSettingsViewModel = ViewModelProviders.of(this).get(AccountSettingsViewModel.class);

        final Configuration configuration = Controller.getInstance().getConfiguration();
        final Localization localization = Controller.getInstance().getLocalization();
        final LruCache<String, Object> cache = Controller.getInstance().getCache();

        accountSettingsViewModel.init(
                new AccountQuotaHandler(configuration),
                new SubscriptionHandler(configuration),
                localization,
                cache);

        // Each click becomes a new intent object; the terminate button emits only
        // StartCancelCurrentSubscription, and the confirming intent comes solely from the dialog.
        final Observable<MviIntent> upgradeIntent = RxView.clicks(view.findViewById(R.id.account_settings_upgrade)).map(click -> new AccountSettingsIntent.UpgradeButtonClick());
        final Observable<MviIntent> cancelIntent = RxView.clicks(view.findViewById(R.id.account_settings_terminate_subscription)).map(click -> new AccountSettingsIntent.StartCancelCurrentSubscription());


        // All four sources reach the view model as one merged stream.
        accountSettingsViewModel.processIntents(
                Observable.merge(
                    upgradeIntent,
                    cancelIntent,
                    confirmCancelSubscriptionIntents,
                    mviIntents
                )
        );
    }

    private void render(@NonNull final AccountSettingsViewState.CancelSubscriptionConfirmation confirmation) {
        // The proceed button runs the runnable named error, which emits
        // ConfirmCancelCurrentSubscription into confirmCancelSubscriptionIntents; the cancel
        // button gets no action and the dialog has no title.
        final String message = confirmation.message();
        final String proceedButtonLabel = Controller.getInstance().getLocalization().getLanguage("terminate_service_dialog_proceed");
        final String cancelButtonLabel = Controller.getInstance().getLocalization().getLanguage("terminate_service_dialog_cancel");
        final Runnable error = () -> confirmCancelSubscriptionIntents.onNext(new AccountSettingsIntent.ConfirmCancelCurrentSubscription());

        PlatformFactory.getDialogManager().showAlertDialog(
                getContainerActivity(),
                null,
                message,
                proceedButtonLabel,
                error,
                cancelButtonLabel,
                null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each subscription filters the one states stream with ofType, so a state is routed to the
        // render overload matching its class, with errors passed to RXUtils.LOG_ERROR; these
        // subscriptions are added again on every start.
        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.AccountSettingsLoadingViewState.class).subscribe(this::render, RXUtils.LOG_ERROR)
        );

        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.AccountSettingsShowSubscriptionState.class).subscribe(this::render, RXUtils.LOG_ERROR)
        );

        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.AccountSettingsDefaultViewState.class).subscribe(this::render, RXUtils.LOG_ERROR));

        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.SubscriptionCancelled.class).subscribe(this::render, RXUtils.LOG_ERROR));
        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.ErrorDuringCancel.class).subscribe(this::render, RXUtils.LOG_ERROR));

        cd().add(accountSettingsViewModel.states().ofType(AccountSettingsViewState.CancelSubscriptionConfirmation.class).subscribe(this::render, RXUtils.LOG_ERROR)
        );
    }

    private void render(@NonNull final AccountSettingsViewState.ErrorDuringCancel error) {
        // The dialog text is derived from the failure's throwable by
        // ChooseSubscriptionScreenController.getMessageFromThrowable.
        new AndroidDialogManager().showAlertDialog(getContainerActivity(), ChooseSubscriptionScreenController.getMessageFromThrowable(error.throwable()));
    }

    private void render(@NonNull final AccountSettingsViewState.SubscriptionCancelled render) {
        // Shows the localized success message through the Controller's display manager.
        final String message = Controller.getInstance().getLocalization().getLanguage("choosesubscription_msgUpdateSucceeded");
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    /**
     * Public so other callers can ask for a refresh; onResume also calls it, so each return to the
     * fragment sends a new UIReady.
     */
    public void update()
    {
        mviIntents.onNext(new AccountSettingsIntent.UIReady());
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    private void render(@NonNull final AccountSettingsViewState.AccountSettingsDefaultViewState defaultViewState) {
        // Without a view there is nothing to update, so the state is ignored.
        if (getView() != null) {
            // A default state ends loading by hiding the indicator that
            // render(AccountSettingsLoadingViewState) shows.
            getView().findViewById(R.id.account_settings_loading).setVisibility(View.GONE);

            ((TextView) getView().findViewById(R.id.account_settings_storage_size_title)).setText(defaultViewState.subscriptionSize());
            ((ProgressBar) getView().findViewById(R.id.account_settings_storage_size_percentage)).setProgress(defaultViewState.subscriptionPercentage());
            ((ProgressBar) getView().findViewById(R.id.account_settings_storage_size_percentage)).setVisibility(defaultViewState.progressVisible() ? View.VISIBLE : View.INVISIBLE);
            ((TextView) getView().findViewById(R.id.account_settings_storage_size_used)).setText(defaultViewState.subscriptionSizeUsed());
            ((TextView) getView().findViewById(R.id.account_settings_storage_size_trash)).setText(defaultViewState.subscriptionTrashUsed());

            // Buttons use GONE when hidden so they free their space, whereas the progress bar
            // above uses INVISIBLE and keeps its place.
            getView().findViewById(R.id.account_settings_upgrade).setVisibility(defaultViewState.upgradeVisible() ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.account_settings_terminate_subscription).setVisibility(defaultViewState.terminateVisible() ? View.VISIBLE : View.GONE);

            View activeSubscription = getView().findViewById(R.id.account_settings_active_subscription);
            // Both panels are hidden first, and renderSubscription reveals a panel only when its
            // Optional holds a subscription, so an empty Optional leaves that panel hidden.
            activeSubscription.setVisibility(View.GONE);

            defaultViewState.activeSubscription().ifPresent(subscription -> renderSubscription(activeSubscription, subscription));

            View unactiveSubscription = getView().findViewById(R.id.account_settings_inactive_subscription);
            unactiveSubscription.setVisibility(View.GONE);

            defaultViewState.unactiveSubscription().ifPresent(subscription -> renderSubscription(unactiveSubscription, subscription));
        }
    }

    private void render(@NonNull final AccountSettingsViewState.AccountSettingsLoadingViewState loading) {
        if (getView() != null) {
            getView().findViewById(R.id.account_settings_loading).setVisibility(View.VISIBLE);
        }
    }

    private void render(@NonNull final AccountSettingsViewState.AccountSettingsShowSubscriptionState showSubscriptionState) {
        // blockingGet waits on the calling thread until the promoted plan lookup completes; a
        // non-null plan opens the promoted plan screen, otherwise the standard screen is shown,
        // which needs the container activity to implement Screen or the cast throws
        // ClassCastException.
        if (new PromotedPlanRepository().getPromotedPlanImmediate().blockingGet() != null) {
            //if we have a promoted plan, show it...
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID);
        } else {
            //...show the standard subscription screen, otherwise
            SubscriptionHelper.getNewInstance().showSubscriptionScreen(Optional.of((Screen)getContainerActivity()));
        }
    }

    private void renderSubscription(@NonNull final View view, @NonNull final AccountSettingsViewState.SubscriptionViewState subscription) {
        ((TextView) view.findViewById(R.id.subscription_title)).setText(subscription.title());
        // Active subscriptions get the accent color and the active label and hide the expiration
        // description; inactive ones get the light foreground color and the inactive label and
        // show it; an absent expiration is shown as an empty string.
        int color = getResources().getColor(subscription.isActive() ? R.color.accent : R.color.custom_main_foreground_light_color);
        ((TextView) view.findViewById(R.id.subscription_title)).setTextColor(color);

        final String labelKey = subscription.isActive() ? "account_settings_active_subscription_title" : "account_settings_inactive_subscription_title";
        final String label =  Controller.getInstance().getLocalization().getLanguage(labelKey);

        ((TextView) view.findViewById(R.id.subscription_type)).setText(label);
        ((TextView) view.findViewById(R.id.subscription_expiration)).setText(subscription.expiration().orElse(""));
        view.findViewById(R.id.subscription_expiration_description).setVisibility(subscription.isActive() ? View.GONE : View.VISIBLE);

        // The panel was hidden by the caller, so it becomes visible only after all its fields are
        // filled.
        view.setVisibility(View.VISIBLE);
    }
}
