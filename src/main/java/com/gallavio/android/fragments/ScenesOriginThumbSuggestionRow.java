/*
 * Shows or hides the scenes suggestion row according to the status of the scenes feature. updateUi
 * reads the status from ScenesFeatureCompat, maps it to a ScenesView.State with toState, and
 * pushes each new state into a PublishSubject. The constructor subscribes to that subject once: it
 * starts from HIDDEN, drops repeated states and applies each state on the main thread through
 * setState. setState first hides the container, the scenes list and the progress layout, then
 * turns on only what the new state needs.
 */
package com.gallavio.android.fragments;

import android.support.annotation.MainThread;
import android.view.View;

import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ScenesView;
import com.gallavio.dal.ScenesFeatureCompat;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

class ScenesOriginThumbSuggestionRow extends OriginThumbSuggestionRow {

    private static final String TAG_LOG = ScenesOriginThumbSuggestionRow.class.getSimpleName();

    /**
     * Links the short-lived status streams started by each updateUi call to the one long-lived
     * subscription made in initScenesObservable.
     */
    private PublishSubject<ScenesView.State> scenesStateSubject = PublishSubject.create();

    public ScenesOriginThumbSuggestionRow(
            View containerView,
            String origin,
            View.OnClickListener onMoreButtonClickListener,
            SourcePlugin sourcePlugin,
            Screen parentScreen) {
        super(containerView, origin, onMoreButtonClickListener, sourcePlugin, parentScreen);
        // A PublishSubject does not replay, so any state pushed before this subscription exists is
        // lost.
        initScenesObservable();
    }

    private void initScenesObservable() {
        // startWith hides the row as soon as the subscription is made. distinctUntilChanged then
        // skips repeats, so a HIDDEN from the status stream after the initial HIDDEN does not
        // redraw. Errors are only logged.
        scenesStateSubject
            .startWith(ScenesView.State.HIDDEN)
            .distinctUntilChanged()
            .doOnNext(state -> Log.debug(TAG_LOG, "scenes state changed: " + state))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::setState, RXUtils.LOG_ERROR);
    }

    @Override
    protected void updateUi() {
        // Each call builds and subscribes to a new status stream and discards the returned
        // subscription. Its states are forwarded into scenesStateSubject, which removes duplicates
        // across calls as well.
        Observable<ScenesView.State> scenesRowStateObservable = new ScenesFeatureCompat()
                .getScenesFeatureStatus()
                .map(this::toState)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
        scenesRowStateObservable.subscribe(scenesStateSubject::onNext, error ->
                Log.error(TAG_LOG, "error updating ui", error));
    }

    /**
     * Must be called on main thread.
     *
     * @param state represents the state we want to display.
     */
    @MainThread
    private void setState(ScenesView.State state) {
        // Resetting every view first lets each case switch on only its own views. HIDDEN therefore
        // ends with the container hidden too.
        hideAll();
        switch (state) {

            case HIDDEN:
                break;

            case SHOW_SCENES:
                showContainer(true);
                showScenes(true);
                break;

            case WAITING_FOR_SCENES:
                showContainer(true);
                showWaiting(true);
                break;
        }
    }

    @MainThread
    private void showScenes(boolean visible)
    {
        View scenesView = containerView.findViewById(R.id.scenes_recycler_view_with_title);
        scenesView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @MainThread
    private void showWaiting(boolean visible)
    {
        View progressLayout = containerView.findViewById(R.id.scenes_import_in_progress);
        progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @MainThread
    private void hideAll()
    {
        showContainer(false);
        showScenes(false);
        showWaiting(false);
    }

    /**
     * ACTIVE shows scenes only once the plugin has labels of TAGGED origin. Until then it shows
     * the progress layout, as ACTIVATING does, and any other status hides the row.
     */
    private ScenesView.State toState(Feature.Status featureStatus) {
        switch (featureStatus) {
            case ACTIVE:
                if (sourcePlugin.hasLabelsWithOrigin(Labels.Origin.TAGGED)) {
                    return ScenesView.State.SHOW_SCENES;
                } else {
                    return ScenesView.State.WAITING_FOR_SCENES;
                }
            case ACTIVATING:
                return ScenesView.State.WAITING_FOR_SCENES;
            default:
                return ScenesView.State.HIDDEN;
        }
    }

}
