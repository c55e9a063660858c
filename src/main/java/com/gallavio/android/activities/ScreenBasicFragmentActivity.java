package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.CustomApplication;
import com.gallavio.android.DI.AppComponent;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.Screen;
import com.gallavio.ui.common.BasicFragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the activities that are a Screen: keeps the display manager's activity stacks up to
 * date, reports the session to the monitor, creates the dialogs of the display manager and holds
 * the subscriptions of the screen, disposed with it.
 */
public abstract class ScreenBasicFragmentActivity extends BasicFragmentActivity implements Screen {

    private AndroidDisplayManager displayManager;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayManager = AppInitializer.i(this).getDisplayManager();
        injectComponent(((CustomApplication) getApplication()).getAppComponent());
    }

    /**
     * Screens with injected fields inject them here, before their own onCreate goes on.
     */
    protected void injectComponent(AppComponent component) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (displayManager != null) {
            displayManager.addActivityOnStack(this);
            displayManager.addVisibleActivityOnStack(this);
        }
        reportSessionToMonitor(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (displayManager != null) {
            displayManager.removeActivityFromStack(this);
            displayManager.removeVisibleActivityFromStack(this);
        }
        Controller controller = AppInitializer.i(this).getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().onActivityPaused(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }

    protected CompositeDisposable cd() {
        return compositeDisposable;
    }

    /**
     * Whether the display manager's croutons show on this screen.
     */
    protected boolean showCrouton() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (displayManager != null) {
            dialog = displayManager.createDialog(id);
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Reports the resumed screen to the monitor. Subclasses add their own extras.
     */
    protected void reportSessionToMonitor(Activity activity) {
        Controller controller = AppInitializer.i(this).getController();
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            getMonitor().onActivityResumed((Screen) activity);
        }
    }

    protected Monitor getMonitor() {
        return AppInitializer.i(this).getController().getMonitor();
    }

    public Activity getUiScreen() {
        return this;
    }

    public abstract Controller.ScreenID getScreenId();
}
