/*
 * Base activity for single sign-on login, whose subclasses supply the OAuth2 credentials and call
 * handleLoginSuccess or handleLoginCanceled. On success, a progress dialog stays up while the
 * credentials are written into the activity result on an IO thread. Back on the main thread, the
 * dialog is dismissed and the activity finishes. If that work fails, an error alert appears
 * instead, and its button finishes the activity.
 */
package com.gallavio.android.activities.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public abstract class BasicSSOLoginScreen extends ScreenBasicFragmentActivity implements Screen {

    private static final String TAG_LOG = "BasicSSOLoginScreen";

    private DisplayManager displayManager;
    private Localization localization;

    private int inProgressDialogId;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Controller controller = Controller.getInstance();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    protected void handleLoginSuccess() {
        showLoggingIn(true);
        // setOKResultIntent, and with it getOAuth2Credentials, runs off the main thread; both
        // handlers run on the main thread because they touch dialogs.
        Disposable disposable = Completable
            .fromRunnable(this::setOKResultIntent)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::closeScreen,
                this::handleOAuthTokenError);
        cd().add(disposable);
    }

    private void closeScreen() {
        showLoggingIn(false);
        finish();
    }

    /**
     * Finishes without setting a result, and dismisses using whatever dialog id was stored last.
     */
    protected void handleLoginCanceled() {
        closeScreen();
    }

    protected void setOKResultIntent() {
        final OAuth2Credentials oAuth2Credentials = getOAuth2Credentials();
        String json;
        try {
            json = oAuth2Credentials.getJSON();
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Error getting the oauth2 credentials from SSO activity", e);
            // A serialization failure still reports RESULT_OK, with an empty string as the
            // credentials extra.
            json = "";
        }

        Intent intent = new Intent();
        intent.putExtra("SSO_OAUTH_CREDENTIALS", json);
        setResult(Activity.RESULT_OK, intent);
    }

    protected void showLoggingIn(boolean showLoggingIn) {
        if(showLoggingIn) {
            String message = localization.getLanguage("credential_sso_login_ongoing");
            // Only the latest id is kept, so each show must be followed by one hide before the
            // next show.
            inProgressDialogId = displayManager.showProgressDialog((Activity) this, message);
        } else {
            displayManager.dismissProgressDialog((Activity) this, inProgressDialogId);
        }
    }

    private void handleOAuthTokenError(final Throwable error) {
        Log.error(TAG_LOG, () -> "Error getting the oauth tokens", error);

        showLoggingIn(false);
        String message = localization.getLanguage("credential_sso_login_error_message");
        String title = localization.getLanguage("credential_sso_login_error_title");
        String buttonText = localization.getLanguage("credential_sso_login_error_title_button");
        // The alert's single button finishes the activity.
        Runnable action = () -> this.finish();
        PlatformFactory.getDialogManager().showAlertDialog(this, title, message, buttonText, action);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SSO_LOGIN_SCREEN_ID;
    }

    abstract protected OAuth2Credentials getOAuth2Credentials();

    @Override
    public Activity getUiScreen() {
        return this;
    }

}
