package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidSignupScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.domain.service.ImageLoaderOptions;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.CompositionRoot;

/**
 * Native signup form: user name, password and the captcha of the server. The server address is
 * the one of the app's settings; once the account is created the controller logs in with it and
 * the startup flow goes on.
 */
public class AndroidSignupScreen extends ScreenBasicFragmentActivity implements SignupScreen {

    private AndroidSignupScreenController screenController;

    private String serverUrl;
    private EditText usernameField;
    private EditText passwordField;
    private ImageView captchaImage;
    private EditText captchaField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidController controller = AppInitializer.i(this).getController();
        Localization localization = controller.getLocalization();
        setTitle(localization.getLanguage("signup_title"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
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
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | (checked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                passwordField.setSelection(passwordField.getText().length());
            });
            form.addView(showPassword);
        }

        // Tapping the captcha loads a new one
        captchaImage = new ImageView(this);
        captchaImage.setAdjustViewBounds(true);
        captchaImage.setOnClickListener(v -> screenController.refreshCaptcha());
        form.addView(captchaImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        captchaField = new EditText(this);
        captchaField.setHint(localization.getLanguage("signup_captcha_hint"));
        captchaField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form.addView(captchaField);

        Button signupButton = new Button(this);
        signupButton.setText(localization.getLanguage("signup_button"));
        signupButton.setOnClickListener(v -> screenController.signup());
        form.addView(signupButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        screenController = new AndroidSignupScreenController(controller, this, PlatformFactory.createNetworkStatus(),
                CompositionRoot.getCaptchaManager());
        screenController.initScreen();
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
    public void goToNextScreen() {
        Intent nextScreenIntent = CompositionRoot.getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(getScreenId(), this);
        CompositionRoot.getNavigationManager().startActivity(this, nextScreenIntent);
        finish();
    }

    @Override
    public void setCaptchaUrl(String captchaUrl) {
        captchaField.setText("");
        CompositionRoot.getImageLoader(this).loadFromNetworkIntoImageView(captchaUrl, captchaImage,
                ImageLoaderOptions.noOptions());
    }

    @Override
    public String getCaptchaText() {
        return captchaField.getText().toString();
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public String getServerUrl() {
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
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }
}
