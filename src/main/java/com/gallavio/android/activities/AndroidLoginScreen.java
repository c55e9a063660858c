/*
 * Builds a sign-in form in code and hands the logic to a LoginScreenController, which reads and
 * writes the form through the LoginScreen getters and setters. The username and password fields
 * must exist before the controller is created, because initScreen and login go through those
 * accessors. The login button and an auto-login from intent extras both call the controller's
 * login, and on success the controller calls goToNextScreen, which asks the startup flow for the
 * next activity and finishes this one. While in the foreground, the activity is registered with
 * the display manager so that dialogs and the activity stack can reach it.
 */
package com.gallavio.android.activities;

import android.accounts.ActionBarAccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.CompositionRoot;

/**
 * Sign in with user name and password. The server address is the one of the app's settings; the
 * controller validates the fields and authenticates, then the startup flow goes on.
 */
public class AndroidLoginScreen extends ActionBarAccountAuthenticatorActivity implements LoginScreen {

    public static final String AUTO_LOGIN_USERNAME = "AUTO_LOGIN_USERNAME";
    public static final String AUTO_LOGIN_PASSWORD = "AUTO_LOGIN_PASSWORD";

    private AndroidDisplayManager displayManager;
    private LoginScreenController screenController;

    private String serverUrl;
    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidController controller = AppInitializer.i(this).getController();
        displayManager = controller.getAndroidDisplayManager();
        Localization localization = controller.getLocalization();
        setTitle(localization.getLanguage("login_title"));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        usernameField = new EditText(this);
        usernameField.setHint(localization.getLanguage("login_username_hint"));
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        form.addView(usernameField);

        passwordField = new EditText(this);
        passwordField.setHint(localization.getLanguage("login_password_hint"));
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordField);

        if (controller.getCustomization().getAddShowPasswordField()) {
            CheckBox showPassword = new CheckBox(this);
            showPassword.setText(localization.getLanguage("login_show_password"));
            showPassword.setOnCheckedChangeListener((button, checked) -> {
                // Only the text variation changes; the class stays text, so a checked box shows
                // the password and an unchecked one masks it.
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (checked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Moves the cursor back to the end of the typed text after the input type switch.
                passwordField.setSelection(passwordField.getText().length());
            });
            form.addView(showPassword);
        }

        Button loginButton = new Button(this);
        loginButton.setText(localization.getLanguage("login_button"));
        // The lambda reads screenController when clicked, so it may be set later in onCreate.
        loginButton.setOnClickListener(v -> screenController.login());
        form.addView(loginButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        // Created only after every field exists, since initScreen and login use the accessors
        // below.
        screenController = new LoginScreenController(controller, this, PlatformFactory.createNetworkStatus());
        screenController.initScreen();

        // Credentials returned by the signup page of the welcome screen: sign in with them
        Intent intent = getIntent();
        // Both extras are required, and a restored activity (non-null state) does not sign in a
        // second time.
        if (savedInstanceState == null && intent.hasExtra(AUTO_LOGIN_USERNAME) && intent.hasExtra(AUTO_LOGIN_PASSWORD)) {
            setUsername(intent.getStringExtra(AUTO_LOGIN_USERNAME));
            setPassword(intent.getStringExtra(AUTO_LOGIN_PASSWORD));
            screenController.login();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added on resume and removed on pause, so the display manager's stacks hold this activity
        // only while it is in the foreground.
        displayManager.addActivityOnStack(this);
        displayManager.addVisibleActivityOnStack(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayManager.removeActivityFromStack(this);
        displayManager.removeVisibleActivityFromStack(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = displayManager.createDialog(id);
        // The display manager builds the dialogs it knows; any other id goes to the default
        // handling.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the first chance; a true return means it used up the press.
        if (!screenController.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void goToNextScreen() {
        // The next screen is chosen from this screen's id.
        Intent nextScreenIntent = CompositionRoot.getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(getScreenId(), this);
        CompositionRoot.getNavigationManager().startActivity(this, nextScreenIntent);
        // Back from the next screen does not return to the login
        finish();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public String getServerUrl() {
        // Never returns null: it gives an empty string until a URL has been set.
        return serverUrl != null ? serverUrl : "";
    }

    @Override
    public void setUsername(String username) {
        usernameField.setText(username);
    }

    @Override
    public String getUsername() {
        return usernameField.getText().toString();
    }

    @Override
    public void setPassword(String password) {
        passwordField.setText(password);
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }
}
