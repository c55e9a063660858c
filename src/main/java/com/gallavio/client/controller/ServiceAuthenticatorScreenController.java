/*
 * Handles the outcome of a web authentication screen for an external service. A successful login
 * triggers a refresh of all external services, with this object as the listener. A progress dialog
 * is shown while the refresh runs. When it ends, the screen is closed with the refresh outcome,
 * after a failure message if the refresh did not succeed. An authentication error shows the
 * failure message and closes the screen with false at once.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.ServiceAuthenticatorScreen;
import com.gallavio.util.StringUtil;

public class ServiceAuthenticatorScreenController implements ExternalServices.RefreshListener, ServiceAuthenticatorScreen.WebAuthenticationListener {

    private final ServiceAuthenticatorScreen screen;
    private final Service service;
    private final ExternalServices externalServices;
    private final DisplayManager displayManager;
    private final Localization localization;

    /**
     * Static, so the id is shared by every instance; -1 means no dialog has been shown yet.
     */
    private static int progressDialogId = -1;

    public ServiceAuthenticatorScreenController(ServiceAuthenticatorScreen screen, Service service,
                                                ExternalServices externalServices, DisplayManager displayManager,
                                                Localization localization) {
        this.screen = screen;
        this.service = service;
        this.externalServices = externalServices;
        this.displayManager = displayManager;
        this.localization = localization;
    }

    @Override
    public void onAuthComplete() {
        externalServices.refreshAllServices(this);
    }

    @Override
    public void onAuthError() {
        showFailedMessage();
        screen.setAuthResultAndClose(false);
    }

    @Override
    public void onRefreshStarted() {
        showProgressDialog();
    }

    @Override
    public void onRefreshCompleted(boolean successful) {
        dismissProgressDialog();
        if (!successful) showFailedMessage();
        screen.setAuthResultAndClose(successful);
    }

    private void showProgressDialog() {
        progressDialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"));
    }

    private void dismissProgressDialog() {
        if (progressDialogId != -1) {
            displayManager.dismissProgressDialog(screen, progressDialogId);
        }
    }

    private void showFailedMessage() {
        // Replaces the ${SERVICE_NAME} placeholder in the localized text with the service's
        // display name.
        String message = StringUtil.replaceAll(localization.getLanguage("service_authentication_failed"),
                "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, message);
    }
}
