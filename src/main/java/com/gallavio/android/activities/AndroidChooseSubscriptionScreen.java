/*
 * Builds a full-screen list of plans and leaves every decision to a
 * ChooseSubscriptionScreenController. onCreate sets up the list and its click listener. It then
 * creates the controller from the intent's action and a SubscriptionHandler, calls initScreen,
 * and, when the intent names a plan, switches the controller to its purchase-dialog status. The
 * controller answers through setSubscriptions, which refills the rows on the UI thread, and
 * through goToNextScreen, which finishes the activity.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.sapi.models.subscription.Plan;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The plans the user can buy: picking one starts the purchase (terms first when not accepted).
 * Opened with the "updatePlan" action from the account settings, or with the plan the terms
 * screen was given, which is then proposed at once.
 */
public class AndroidChooseSubscriptionScreen extends ScreenBasicFragmentActivity implements ChooseSubscriptionScreen {

    private ChooseSubscriptionScreenController screenController;
    private Localization localization;
    private ListView plansList;
    /**
     * Kept in the same order as the adapter's rows, so the position of a clicked row is the index
     * of its Plan. Only setSubscriptions refills it, and it does so on the UI thread.
     */
    private final List<Plan> plans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidController controller = AppInitializer.i(this).getController();
        localization = controller.getLocalization();
        setTitle(localization.getLanguage("subscription_choose_title"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        plansList = new ListView(this);
        // The lambda reads screenController only when a row is clicked. The field is assigned
        // below, before initScreen can deliver the plans that create any rows.
        plansList.setOnItemClickListener((parent, view, position, id) ->
                screenController.startPurchaseProcess(plans.get(position)));
        setContentView(plansList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        screenController = new ChooseSubscriptionScreenController(controller, this, intent.getAction(),
                new SubscriptionHandler(controller.getConfiguration()));
        screenController.initScreen();
        String plan = intent.getStringExtra(ChooseSubscriptionScreenController.BUNDLE_PLAN);
        // A plan name passed in the intent opens the purchase dialog for that plan right after
        // initScreen. A missing or empty extra leaves the plain list.
        if (StringUtil.isNotNullNorEmpty(plan)) {
            screenController.setStatus(ChooseSubscriptionScreenController.SHOW_PURCHASE_DIALOG, plan);
        }
    }

    /**
     * Shows the plans; the current one, if any, is marked.
     */
    public void setSubscriptions(final Vector plans, final SubscriptionInfo subscriptionInfo) {
        runOnUiThread(() -> {
            this.plans.clear();
            List<String> names = new ArrayList<>();
            // A null subscriptionInfo marks no row and gives the controller a null current plan.
            String currentPlan = subscriptionInfo != null ? subscriptionInfo.getPlan() : null;
            for (Object o : plans) {
                Plan plan = (Plan) o;
                this.plans.add(plan);
                // A row shows the display name, or the internal name when the display name is null
                // or empty. The current-plan match always compares internal names: for example,
                // getName() "premium" equal to getPlan() "premium" gets the localized current-plan
                // suffix in parentheses.
                String name = StringUtil.isNotNullNorEmpty(plan.getDisplayname()) ? plan.getDisplayname() : plan.getName();
                if (plan.getName() != null && plan.getName().equals(currentPlan)) {
                    name = name + " (" + localization.getLanguage("subscription_current_plan") + ")";
                }
                names.add(name);
            }
            // A new adapter replaces the old one on each call, so only the latest plans are
            // listed.
            plansList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            screenController.setCurrentPlan(subscriptionInfo != null ? subscriptionInfo.getSubscriptionPlan() : null);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back, and the up button routed here, exit through the controller instead of finishing
        // directly. The activity closes only when the controller calls goToNextScreen.
        screenController.exit();
    }

    @Override
    public void goToNextScreen() {
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
}
