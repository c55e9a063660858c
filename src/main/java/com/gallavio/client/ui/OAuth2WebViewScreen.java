/*
 * Screen hosting an OAuth2 web view: the controller starts it on a url, shows or hides progress
 * and the view, clears it, offers a retry on error, and hears of a successful login.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.LoginSuccessfulListener;

public interface OAuth2WebViewScreen extends Screen, LoginSuccessfulListener {

    void startOAuth2WebView(String url, boolean isNewSession);

    void showProgressDialog();

    void hideProgressDialog();

    void setWebViewVisibility(boolean visible);

    void clearWebViewContent();

    void tryAgainDialog(String errorMessage);
}
