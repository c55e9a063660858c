/*
 * Shows the terms-and-conditions page in a WebView with accept and cancel buttons, and routes the
 * user onward depending on two intent extras, the plan name and the signup-on-accept flag. Accept
 * is handed to TermsScreenController, which receives a flag saying whether this is the signup
 * flow. updateTermsOfUse runs a background task that stores the acceptance time as a property and
 * calls verifyAcceptance. Back on the UI thread, the task then opens the subscription screen for a
 * named plan, or otherwise asks the controller for the next screen. The task shares pDialogId with
 * its progress-dialog helpers, and reads plan, which onCreate fills.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PropertiesHandler;
import com.gallavio.client.controller.TermsScreenController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.TermsOfServiceScreen;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

public class AndroidTermsOfServiceScreen extends ScreenBasicFragmentActivity implements TermsOfServiceScreen {

    private Customization customization;
    private Controller controller;
    private DisplayManager displayManager;

    private TermsScreenController termsController;

    private WebView terms_wvterms;
    private Button  terms_btnaccept;
    private Button  terms_btncancel;

    /**
     * Holds the id returned by the display manager for the open progress dialog; -1 means no
     * dialog is showing.
     */
    private int pDialogId = -1;
    private boolean showSignupOnAccept;
    /**
     * Sentinel plan value that onPostExecute treats the same as having no plan.
     */
    private final String NOT_SPECIFIED_PLAN = "notSpecifiedPlan";
    private final String BUNDLE_PLAN = "plan";

    private String plan = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Without extras, plan stays "" and showSignupOnAccept stays false, so cancel exits the
        // app and back uses the default behaviour.
        if (getIntent().getExtras() != null) {
            plan = getIntent().getExtras().getString(BUNDLE_PLAN, "");
            showSignupOnAccept = getIntent().getBooleanExtra("signup_on_accept", false);
        }

        AppInitializer appInitializer = AppInitializer.i(getApplicationContext());

        customization = appInitializer.getCustomization();
        appInitializer.getConfiguration();
        controller = appInitializer.getController();

        Controller controller = appInitializer.getController();

        displayManager = controller.getDisplayManager();
        Localization localization = controller.getLocalization();

        // Built before initScreen and before the listeners that use it; onResume and onPause still
        // guard against it being null.
        termsController = new TermsScreenController(controller);
        setContentView(R.layout.acttermsofservice);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        termsController.initScreen(this, localization.getLanguage("common_lblTermsAndConditions"));

        terms_wvterms = (WebView) findViewById(R.id.terms_wvterms);
        terms_wvterms.loadUrl(customization.getTermsAndConditionsUrl());
        terms_wvterms.setWebViewClient(new TweakedWebViewClient(customization.isSslCertificateSkipped()));
        terms_wvterms.getSettings().setJavaScriptEnabled(true);

        terms_btncancel = (Button) findViewById(R.id.terms_btncancel);
        // Cancel has three outcomes. In the signup flow it returns to the welcome screen. With no
        // plan it exits the app. With any plan it goes back to the subscription chooser.
        terms_btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (showSignupOnAccept) {
                    hideScreenAndShowWelcomeScreen();
                } else if(plan.equals("")) {
                    termsController.exitApp();
                } else {
                    displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                    displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
                }
            }
        });

        terms_btnaccept = (Button) findViewById(R.id.terms_btnaccept);
        terms_btnaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                termsController.onAcceptButtonClicked(showSignupOnAccept);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FontUtils.setToolbarCustomFont((Toolbar) findViewById(R.id.toolbar), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers a resume that happens before onCreate has assigned the controller.
        if (termsController != null) {
            termsController.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (termsController != null) {
            termsController.onPause();
        }
    }

    private void hideScreenAndShowWelcomeScreen() {
        displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
        displayManager.showScreen(Controller.ScreenID.WELCOME_SCREEN_ID);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the first branch of the cancel button, so back in the signup flow also lands on
        // the welcome screen.
        if (showSignupOnAccept) {
            hideScreenAndShowWelcomeScreen();
        } else {
            super.onBackPressed();
        }
    }

    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID;
    }

    /**
     * AsyncTask.execute has to be called from the UI thread; onPreExecute and onPostExecute then
     * run there as well.
     */
    public void updateTermsOfUse() {
        new UpdateTermsOfUse().execute();
    }

    public void reloadWebview() {
        // Posted to the UI thread because WebView methods must run there, so callers on any thread
        // can use it.
        runOnUiThread(new Runnable() {
            public void run() {
                if (terms_wvterms != null) {
                    terms_wvterms.reload();
                }
            }
        });
    }

    public void goToNextScreen() {
        // Builds the startup-flow intent with the flag set to true and starts it through the
        // navigation manager. finish() then removes this screen from the back stack.
        Intent apply = CompositionRoot.getStartupFlowIntentSupplier(true).apply(getApplicationContext());

        CompositionRoot.getNavigationManager().startActivity(this, apply);
        finish();
    }

    public Activity getUiScreen() {
        return this;
    }

    private class UpdateTermsOfUse extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Shows the dialog on the UI thread before the background work starts and keeps its id
            // for hideProgressDialog.
            showProgressDialog(controller.getLocalization().getLanguage("logging_in_message"));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A plan such as "basic" is passed to the subscription screen under the "plan" key.
            // Both "" and "notSpecifiedPlan" fall through to termsController.nextScreen().
            if (!StringUtil.isNullOrEmpty(plan) && !plan.equals(NOT_SPECIFIED_PLAN)) {
                Hashtable<String, String > input = new Hashtable<>();
                input.put(BUNDLE_PLAN, plan);
                displayManager.hideScreen(AndroidTermsOfServiceScreen.this);
                displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, input);
            } else {
                termsController.nextScreen();
            }
            // Dismissed only after navigation has been requested, whichever branch ran.
            hideProgressDialog();
            super.onPostExecute(result);

        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread. The value stored is epoch milliseconds; getTimeInMillis does
            // not depend on the GMT zone chosen. If saving fails, the error is printed and
            // verifyAcceptance still runs.
            PropertiesHandler props = new PropertiesHandler(controller);
            HashMap<String, String> accepted = new HashMap<String, String>();
            accepted.put("accepted-terms-and-conditions",
                    String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()));
            try {
                props.setProperties(accepted);
            } catch (Exception e) {
                e.printStackTrace();
            }

            termsController.verifyAcceptance();

            return null;
        }

        private void showProgressDialog(String text) {
            pDialogId = displayManager.showProgressDialog((Activity) AndroidTermsOfServiceScreen.this, text);
        }

        private void hideProgressDialog() {
            // Resetting to -1 afterwards makes a second call a no-op instead of dismissing the
            // same id again.
            if (pDialogId != -1) {
                displayManager.dismissProgressDialog((Activity) AndroidTermsOfServiceScreen.this, pDialogId);
                pDialogId = -1;
            }
        }
    }
}
