package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Authorizes the app on an external service (SERVICE_NAME_PARAM): the service's authorization page
 * is shown in a web view, and the page that ends the flow carries the token JSON in its title. The
 * token is saved on the server, then the controller refreshes the services and closes the screen
 * with RESULT_OK or RESULT_CANCELED. A service without an authorization page is authorized at once.
 */
public class AndroidServiceAuthenticatorScreen extends BasicFragmentBackActivity implements ServiceAuthenticatorScreen {

    private static final String TAG_LOG = AndroidServiceAuthenticatorScreen.class.getSimpleName();

    public static final String SERVICE_NAME_PARAM = "SERVICE_NAME_PARAM";

    private ServiceAuthenticatorScreenController screenController;
    private Service service;
    private boolean tokenReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        service = controller.getExternalServices().getService(getIntent().getStringExtra(SERVICE_NAME_PARAM));
        if (service == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        setTitle(service.getDisplayName());
        screenController = new ServiceAuthenticatorScreenController(this, service, controller.getExternalServices(),
                controller.getDisplayManager(), controller.getLocalization());

        if (StringUtil.isNullOrEmpty(service.getAuthUrl())) {
            saveToken(new JSONObject());
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                JSONObject token = parseToken(view.getTitle());
                if (token != null && !tokenReceived) {
                    tokenReceived = true;
                    saveToken(token);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.error(TAG_LOG, "Authorization page failed: " + description);
                screenController.onAuthError();
            }
        });
        setContentView(webView);
        webView.loadUrl(service.getAuthUrl());
    }

    /**
     * The token of the last page of the flow: a JSON object in the page title.
     */
    private JSONObject parseToken(String title) {
        if (title == null || !title.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(title.trim());
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Unparsable authorization token", e);
            return null;
        }
    }

    /**
     * Saves the token of this service on the server off the UI thread.
     */
    private void saveToken(JSONObject token) {
        cd().add(Completable.fromAction(() -> {
                    token.put("servicename", service.getServiceName());
                    Controller controller = Controller.getInstance();
                    new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 0, 0)
                            .updateServiceToken(token);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> screenController.onAuthComplete(), e -> {
                    Log.error(TAG_LOG, "Failed to save the service authorization", e);
                    screenController.onAuthError();
                }));
    }

    @Override
    public void setAuthResultAndClose(boolean successful) {
        setResult(successful ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID;
    }
}
