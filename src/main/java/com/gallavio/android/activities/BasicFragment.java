/*
 * Base Fragment that acts as a Widget. It caches its host activity, forwards resume, pause and
 * destroy to an optional WidgetController, and reports pauses to the Monitor. Rx subscriptions are
 * tied to the lifecycle through LifecycleDisposables: cd() returns the CompositeDisposable for the
 * current lifecycle state, onPause and onStop dispose the state they read at that moment, and
 * onDestroy disposes them all.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.WidgetController;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.platform.LifecycleDisposables;

import io.reactivex.disposables.CompositeDisposable;

/*
 * A basic Fragment to be used in fragmented activities.
 */
public class BasicFragment extends Fragment implements Widget {

    /**
     * Set in onAttach, refreshed by getContainerActivity and cleared in destroy, so it can outlive
     * a detach until destroy runs.
     */
    private Activity activity;
    private LifecycleDisposables disposables;

    private WidgetController widgetController;

    /**
     * Mirrors the last setUserVisibleHint value; it is false until a hint arrives.
     */
    private boolean  visibleToUser;

    protected Monitor monitor;

    public final boolean isVisibleToUser() {
        return visibleToUser;
    }

    public void setWidgetController(WidgetController widgetController) {
        this.widgetController = widgetController;
    }
    /**
     * Gets the WidgetController associated with this widget
     */
    public WidgetController getWidgetController() {
        return widgetController;
    }

    @Override
    public Object getContainerUiScreen() {
        return getContainerActivity();
    }

    public AppCompatActivity getContainerActivity() {
        // While attached, the cache is refreshed; once detached, the last cached activity is
        // returned, or null after destroy.
        if (null != getActivity()) {
            activity = this.getActivity();
        }

        return (AppCompatActivity) activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void resume() {
        // If needed, resume the widget controller
        if (widgetController != null) {
            widgetController.onResume(this);
        }
    }

    @Override
    public void pause() {
        // If needed, pause the widget controller
        if (widgetController != null) {
            widgetController.onPause();
        }

        // The cached activity must implement Screen, or this cast throws.
        getMonitor().onActivityPaused((Screen) activity);
    }

    @Override
    public void destroy() {
        // If needed, destroy the widget controller
        if (widgetController != null) {
            widgetController.onDestroy();
        }
        // After this, getContainerActivity returns null unless the fragment is still attached.
        this.activity = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
    }

    protected Monitor getMonitor() {
        return Controller.getInstance().getMonitor();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, so cd() and the lifecycle disposal below must not be used before
        // onCreate.
        disposables = new LifecycleDisposables();
    }

    /**
     * Disposes the disposables related to the current Android lifecycle state.
     */

    @Override
    public void onPause() {
        super.onPause();
        // Disposes only the set stored for the state that getLifecycle reports at this moment.
        disposables.dispose(getLifecycle().getCurrentState());
    }

    @Override
    public void onStop() {
        super.onStop();
        disposables.dispose(getLifecycle().getCurrentState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every set, whatever state it was added under.
        disposables.disposeAll();
    }

    /**
     * Subscriptions added here are stored under the current lifecycle state, so a later onPause or
     * onStop that reads the same state disposes them; onDestroy disposes them at the latest.
     */
    protected CompositeDisposable cd() {
        return disposables.get(getLifecycle().getCurrentState());
    }
}
