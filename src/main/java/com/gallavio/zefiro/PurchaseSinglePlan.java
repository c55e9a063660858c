package com.gallavio.zefiro;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.domain.purchaseuponsignup.PurchaseSinglePlanViewIntent;
import com.gallavio.domain.purchaseuponsignup.PurchaseSinglePlanViewModel;
import com.gallavio.domain.purchaseuponsignup.PurchaseSinglePlanViewState;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.IntentBuilder;
import com.gallavio.ui.common.ViewModelFactory;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Offers the single plan to a user who has just signed up: the plan's description, a button to
 * buy it and one to go on without it. Bought, refused or failed, the startup flow then goes on.
 */
public class PurchaseSinglePlan extends ScreenBasicFragmentActivity {

    private static final String TAG_LOG = PurchaseSinglePlan.class.getSimpleName();

    private final PublishRelay<PurchaseSinglePlanViewIntent> intents = PublishRelay.create();

    private Localization localization;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private Button purchaseButton;

    public static IntentBuilder getIntentBuilder() {
        return IntentBuilder.getBuilder(PurchaseSinglePlan.class);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.UNDEFINED_SCREEN_ID;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localization = CompositionRoot.getLocalization();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        descriptionView = new TextView(this);
        progressBar = new ProgressBar(this);
        purchaseButton = new Button(this);
        purchaseButton.setText(localization.getLanguage("promoted_plan_buy"));
        purchaseButton.setOnClickListener(v -> intents.accept(PurchaseSinglePlanViewIntent.purchase()));
        Button notNowButton = new Button(this);
        notNowButton.setText(localization.getLanguage("grace_period_message_see_plans_not_now"));
        notNowButton.setOnClickListener(v -> goToNextScreen());
        layout.addView(descriptionView);
        layout.addView(progressBar);
        layout.addView(purchaseButton);
        layout.addView(notNowButton);
        setContentView(layout);

        PurchaseSinglePlanViewModel model = ViewModelProviders.of(this, ViewModelFactory.getInstance())
                .get(PurchaseSinglePlanViewModel.class);
        // States first: intents sent before states() has a subscriber are lost. The purchase is
        // a blocking server call, so the intents reach the model off the main thread.
        cd().add(model.states()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RXUtils.LOG_ERROR));
        model.processIntents(intents.observeOn(Schedulers.io()));
    }

    private void render(PurchaseSinglePlanViewState state) {
        Log.debug(TAG_LOG, "state " + state);
        boolean busy = state instanceof PurchaseSinglePlanViewState.Loading
                || state instanceof PurchaseSinglePlanViewState.Purchasing;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        purchaseButton.setEnabled(state instanceof PurchaseSinglePlanViewState.Ready);
        if (state instanceof PurchaseSinglePlanViewState.Ready) {
            descriptionView.setText(((PurchaseSinglePlanViewState.Ready) state).planDescription());
        } else if (state instanceof PurchaseSinglePlanViewState.PurchaseSuccessful) {
            CompositionRoot.getDialogManager().showAlertDialog(this, null,
                    localization.getLanguage("choosesubscription_msgUpdateSucceeded"),
                    localization.getLanguage("dialog_ok"), this::goToNextScreen);
        } else if (state instanceof PurchaseSinglePlanViewState.Error) {
            // The plan could not be loaded or bought: the user goes on with the plan he has.
            CompositionRoot.getDialogManager().showAlertDialog(this, null,
                    StringUtil.replaceAll(localization.getLanguage("status_generic_error"), "${DETAILS}", ""),
                    localization.getLanguage("dialog_ok"), this::goToNextScreen);
        }
    }

    /**
     * The plan offer comes where the email check would come, so the flow goes on as after the
     * terms of service.
     */
    private void goToNextScreen() {
        startActivity(CompositionRoot.getStartupFlowIntentSupplier(false)
                .getIntentForNextScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, this));
        finish();
    }
}
