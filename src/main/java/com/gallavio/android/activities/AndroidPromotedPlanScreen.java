/*
 * Builds a scrolling column in code (status line, plan summary, feature list and two buttons) and
 * redraws it from each update of the promoted-plan stream. onCreate creates the views once and
 * subscribes, and every update reaches render on the main thread. render either shows a status
 * message and hides the plan widgets, or fills the plan text and features and rebinds the buy
 * button to the plan of that update. The subscription is registered with cd(), and stream errors
 * are only logged.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotedPlanScreenController;
import com.gallavio.client.controller.PromotedPlanScreenUpdate;
import com.gallavio.client.controller.Status;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.functional.Optional;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The plan the server promotes to this user, with its features: buying it goes to the plan
 * purchase with this plan proposed; "other plans" opens the plan list (or the upgrade page).
 */
public class AndroidPromotedPlanScreen extends BasicFragmentBackActivity {

    /**
     * Fetched once in onCreate and read by render for every message; the subscription that calls
     * render is made after it is set.
     */
    private Localization localization;
    private TextView statusText;
    private TextView planText;
    private LinearLayout featuresLayout;
    private Button buyButton;
    private Button otherPlansButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localization = Controller.getInstance().getLocalization();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusText = new TextView(this);
        planText = new TextView(this);
        featuresLayout = new LinearLayout(this);
        featuresLayout.setOrientation(LinearLayout.VERTICAL);
        buyButton = new Button(this);
        buyButton.setText(localization.getLanguage("promoted_plan_buy"));
        otherPlansButton = new Button(this);
        otherPlansButton.setText(localization.getLanguage("promoted_plan_other_plans"));
        // This listener is bound once because it does not depend on the plan, unlike the buy
        // listener, which render rebinds.
        otherPlansButton.setOnClickListener(v -> new SubscriptionHelper().showSubscriptionScreen(Optional.of(this)));
        root.addView(statusText);
        root.addView(planText);
        root.addView(featuresLayout);
        root.addView(buyButton);
        root.addView(otherPlansButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        // observeOn moves updates to the main thread because render touches views.
        cd().add(new PromotedPlanScreenController().getPromotedPlanUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RXUtils.LOG_ERROR));
    }

    private void render(PromotedPlanScreenUpdate update) {
        Status status = update.getStatus();
        // A LOADED status without a plan counts as not loaded; neither NO_CONNECTION nor LOADING
        // matches it, so it ends in the default error text.
        boolean loaded = status == Status.LOADED && update.getPlan() != null;
        statusText.setVisibility(loaded ? View.GONE : View.VISIBLE);
        planText.setVisibility(loaded ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(loaded ? View.VISIBLE : View.GONE);
        // Requires both a loaded plan and an update that reports other plans.
        otherPlansButton.setVisibility(loaded && update.hasOtherPlans() ? View.VISIBLE : View.GONE);
        // Cleared on every update so features from an earlier update never pile up; when not
        // loaded the list stays empty.
        featuresLayout.removeAllViews();
        if (!loaded) {
            switch (status) {
                case NO_CONNECTION:
                    statusText.setText(localization.getLanguage("promoted_plan_no_connection"));
                    break;
                case LOADING:
                    statusText.setText(localization.getLanguage("promoted_plan_loading"));
                    break;
                default:
                    statusText.setText(localization.getLanguage("promoted_plan_error"));
            }
            return;
        }
        Plan plan = update.getPlan();
        // The display name is used unless it is null or empty, in which case the internal name is
        // shown.
        String name = StringUtil.isNotNullNorEmpty(plan.getDisplayname()) ? plan.getDisplayname() : plan.getName();
        StringBuilder planDescription = new StringBuilder(name);
        // Example: price 4.99, currency EUR and period month give "Name\n4.99 EUR / month";
        // without a price, currency and period are left out even when set.
        if (plan.getPrice() != null) {
            planDescription.append('\n').append(plan.getPrice());
            if (plan.getCurrency() != null) {
                planDescription.append(' ').append(plan.getCurrency());
            }
            if (plan.getPeriod() != null) {
                planDescription.append(" / ").append(plan.getPeriod());
            }
        }
        planText.setText(planDescription);
        for (PromotedPlanScreenUpdate.VisibleFeature feature : update.getVisibleFeatures()) {
            TextView featureView = new TextView(this);
            // A subtitle goes on a second line under the title; without one only the title is
            // shown.
            featureView.setText(feature.getSubtitle() != null
                    ? feature.getTitle() + "\n" + feature.getSubtitle() : feature.getTitle());
            featuresLayout.addView(featureView);
        }
        // Rebound on each loaded update so a click uses the latest plan; the internal name, not
        // the display name, goes under BUNDLE_PLAN.
        buyButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString(ChooseSubscriptionScreenController.BUNDLE_PLAN, plan.getName());
            Controller.getInstance().getDisplayManager().showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, bundle);
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID;
    }
}
