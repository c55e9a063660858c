/*
 * Decides which startup screen follows the one just shown, and returns it as a StartupPhase.
 * getNextScreenInFlow routes the current screen id into a chain of checks that runs in a fixed
 * order: pending credentials, then terms of service, then the injected purchase checker, then the
 * email request. HOME is the fallback at the end of the chain. Configuration and Customization are
 * only read, so the answer follows their state at call time, and the purchase step blocks until
 * the checker's Single completes.
 */
package com.gallavio.client.ui.startupflow;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.functional.Supplier;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Single;

class AppFlowNavigator {

    private final Configuration configuration;
    private final Customization customization;
    /**
     * Invoked once per purchase check; an emitted true leads to PURCHASE_SINGLE_PLAN, and an
     * emitted false continues to the email request check.
     */
    private final Supplier<Single<Boolean>> checker;

    enum StartupPhase {
        HOME,
        UNDEFINED,
        TERMS_OF_SERVICE,
        SPLASH,
        LOGIN,
        WELCOME,
        EMAIL_REQUEST, PURCHASE_SINGLE_PLAN
    }

    AppFlowNavigator(Configuration configuration, Customization customization, Supplier<Single<Boolean>> checker) {
        this.configuration = configuration;
        this.customization = customization;
        this.checker = checker;
    }

    /**
     * Any screen id not listed here, HOME_SCREEN_ID included, yields UNDEFINED. Example: leaving
     * TERMS_OF_SERVICE_SCREEN_ID with the email screen enabled and a request pending gives
     * EMAIL_REQUEST.
     */
    StartupPhase getNextScreenInFlow(final Controller.ScreenID currentScreenId) {
        switch (currentScreenId) {
            case SPLASH_SCREEN_ID:
                return checkCredentialAndGetNextScreen();
            case OAUTH2_WEBVIEW_SCREEN_ID:
            case LOGIN_SCREEN_ID:
            case MOBILECONNECT_LOGIN_SCREEN:
            case SIGNUP_SCREEN_ID:
            case SSO_LOGIN_SCREEN_ID:
            case WELCOME_SCREEN_ID:
                return checkTOS();
            case TERMS_OF_SERVICE_SCREEN_ID:
                return checkEmailRequest();
            case EMAIL_REQUEST_SCREEN_ID:
                return StartupPhase.HOME;
            default:
                return StartupPhase.UNDEFINED;
        }
    }

    private StartupPhase checkTOS() {
        // Terms are shown only when they are not yet accepted and the customization asks for them
        // at login; in every other case the purchase check decides.
        if (!configuration.getTermsAndConditionsAccepted()
                && customization.isTermsAndConditionsShownAtLogin()) {
            return StartupPhase.TERMS_OF_SERVICE;
        }
        return checkPurchaseUponSignup();
    }

    private StartupPhase checkPurchaseUponSignup() {
        // blockingGet holds the calling thread until the checker emits. A failure is logged and
        // becomes UNDEFINED instead of being thrown to the caller.
        return checker.get()
                .map(shouldShowSubscriptionScreen -> shouldShowSubscriptionScreen ? StartupPhase.PURCHASE_SINGLE_PLAN : checkEmailRequest())
                .doOnError(e -> Log.error("error checking if we need to show purchase screen"))
                .onErrorReturnItem(StartupPhase.UNDEFINED)
                .blockingGet();
    }

    private StartupPhase checkCredentialAndGetNextScreen() {
        // While a check is pending, a non-empty first-run URL wins first. Next, a default auth
        // type of 0 together with a forced-logout warning picks LOGIN, and otherwise WELCOME is
        // chosen. With nothing pending, the flow goes straight to the terms check.
        if (configuration.isCredentialsCheckPending()) {
            if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {
                return StartupPhase.SPLASH;
            }
            if (customization.getAuthTypeDefault() == 0
                    && configuration.isForceLogoutWarning()) {
                return StartupPhase.LOGIN;
            }
            return StartupPhase.WELCOME;
        }
        return checkTOS();
    }

    private StartupPhase checkEmailRequest() {
        // Both the customization switch and the pending flag must be true; if either is false, the
        // result is HOME.
        if (customization.isEmailRequestScreenEnabled() && configuration.getEmailRequestPending()) {
            return StartupPhase.EMAIL_REQUEST;
        }
        return StartupPhase.HOME;
    }

}
