/*
 * Turns the next startup phase into an Android Intent for the screen to open.
 * getIntentForNextScreen asks its own AppFlowNavigator for the phase. PURCHASE_SINGLE_PLAN goes to
 * that screen's intent builder. Every other phase is resolved through a static phase-to-screen
 * table and the class that DisplayManager returns for that screen. Used as a Function, it starts
 * from the splash screen, and withClearStack sets a flag that later calls read when they build the
 * home intent.
 */
package com.gallavio.client.ui.startupflow;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ClearStackIntentDecorator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.functional.Function;
import com.gallavio.functional.Supplier;
import com.gallavio.zefiro.PurchaseSinglePlan;

import io.reactivex.Single;

import java.util.HashMap;
import java.util.Map;

public class StartupFlowIntentSupplier implements Function<Context, Intent> {

    /**
     * Built once when the class loads and shared by all instances. It has no entry for
     * PURCHASE_SINGLE_PLAN, which is why that phase is handled before any lookup.
     */
    private static final Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> map = createMap();

    private final AppFlowNavigator appFlowNavigator;
    private final DisplayManager displayManager;
    /**
     * Starts as true and keeps its value across calls until withClearStack changes it.
     */
    private boolean isClearStackRequired = true;

    public StartupFlowIntentSupplier(Configuration configuration, Customization customization,
                                     DisplayManager displayManager,
                                     Supplier<Single<Boolean>> checker) {
        this.appFlowNavigator = new AppFlowNavigator(configuration, customization, checker);
        this.displayManager = displayManager;
    }

    private static Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> createMap() {
        Map<AppFlowNavigator.StartupPhase, Controller.ScreenID> map = new HashMap<>();
        map.put(AppFlowNavigator.StartupPhase.HOME, Controller.ScreenID.HOME_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.LOGIN, Controller.ScreenID.LOGIN_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.SPLASH, Controller.ScreenID.SPLASH_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.WELCOME, Controller.ScreenID.WELCOME_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.EMAIL_REQUEST, Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.TERMS_OF_SERVICE, Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID);
        map.put(AppFlowNavigator.StartupPhase.UNDEFINED, Controller.ScreenID.UNDEFINED_SCREEN_ID);
        return map;
    }

    /**
     * Returns this same instance, so the call can be chained straight after the constructor.
     */
    public StartupFlowIntentSupplier withClearStack(boolean isClearStackRequired) {
        this.isClearStackRequired = isClearStackRequired;
        return this;
    }

    /**
     * A RuntimeException thrown while the intent is built is rethrown with the phase and the
     * current screen id in its message, and the original exception is kept as the cause.
     */
    public Intent getIntentForNextScreen(Controller.ScreenID currentScreenId, final Context context) {
        final AppFlowNavigator.StartupPhase startupPhase = appFlowNavigator.getNextScreenInFlow(currentScreenId);
        try {
            if (startupPhase == AppFlowNavigator.StartupPhase.PURCHASE_SINGLE_PLAN) {
                return PurchaseSinglePlan.getIntentBuilder().build(context);
            }
            return getIntent(startupPhase, context);
        } catch (RuntimeException e) {
            throw new RuntimeException("error trying to generate intent for phase " + startupPhase + " current screen id is " + currentScreenId, e);
        }
    }

    private Intent getIntent(AppFlowNavigator.StartupPhase startupPhase, Context context) {
        // An UNDEFINED phase maps to UNDEFINED_SCREEN_ID, so it still resolves through
        // DisplayManager instead of being rejected here.
        Controller.ScreenID screenId = map.get(startupPhase);
        Intent intent = new Intent(context, displayManager.getScreenClass(screenId));
        // Only the home screen intent gets the clear-stack decoration, and only while the flag is
        // set; every other intent is returned undecorated.
        if (screenId == Controller.ScreenID.HOME_SCREEN_ID && isClearStackRequired) {
            ClearStackIntentDecorator.decorate(intent);
        }
        return intent;
    }

    @Override
    public Intent apply(Context context) {
        return getIntentForNextScreen(Controller.ScreenID.SPLASH_SCREEN_ID, context);
    }
}
