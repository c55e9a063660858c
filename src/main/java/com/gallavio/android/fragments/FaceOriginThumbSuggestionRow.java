/*
 * Suggestion row that adds a face-recognition section whose visible parts follow a small state
 * machine. Each state change is pushed into faceStateSubject. One subscription, made in the
 * constructor, starts from HIDDEN, drops repeated states and applies each state on the main thread
 * through setState. updateUi maps the face feature's status, plus whether face labels exist, to a
 * state. Activation can start from the enable button or the consent dialog: it shows ACTIVATING,
 * then refreshes through updateUi, or shows an error if activation fails.
 */
package com.gallavio.android.fragments;

import android.view.View;
import android.widget.Button;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.FaceView;
import com.gallavio.dal.FaceFeatureCompat;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.features.Feature;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

class FaceOriginThumbSuggestionRow extends OriginThumbSuggestionRow implements FaceView {

    private String TAG_LOG = FaceOriginThumbSuggestionRow.class.getSimpleName();

    /**
     * Any code may push states here; only the chain built in initFaceViewStateMagic consumes them,
     * and a PublishSubject keeps no past value.
     */
    Subject<State> faceStateSubject = PublishSubject.create();

    public FaceOriginThumbSuggestionRow(View containerView, String title, View.OnClickListener titleClickListener,
                                        SourcePlugin sourcePlugin, Screen screen) {
        super(containerView, title, titleClickListener, sourcePlugin, screen);
        // The subscription is made before the enable button is wired, so states pushed by a click
        // are never missed.
        initFaceViewStateMagic();
        Button enableButton = containerView.findViewById(R.id.btn_enable_face);
        enableButton.setOnClickListener(v -> proceedActivation());
    }

    protected void proceedActivation() {
        final Controller controller = Controller.getInstance();
        // Without a connection nothing changes here.
        if (controller.getDisplayManager().isConnectionAvailableOrDisplayMessage()) {
            // ACTIVATING is shown at once, before the activation request completes.
            faceStateSubject.onNext(State.ACTIVATING);
            // On success updateUi re-reads the feature to pick the real state; on error the state
            // is refreshed and a message shown.
            new FaceFeatureCompat().activateFaceFeature()
                    .subscribe(this::updateUi,
                            e -> onActivationError());
        }
    }

    private void onActivationError() {
        // Refreshing first replaces the activating spinner with the state the feature now reports.
        updateUi();
        Controller.getInstance().getDisplayManager()
                .showMessage(Controller.getInstance().getLocalization().getLanguage("enable_face_recognition_error_enabling"));
    }

    private void initFaceViewStateMagic() {
        // startWith keeps the row hidden until the first real state, and distinctUntilChanged
        // applies a run such as ACTIVATING, ACTIVATING only once.
        faceStateSubject
                .startWith(State.HIDDEN)
                .distinctUntilChanged()
                .doOnNext(state -> Log.debug(TAG_LOG, "face state changed: " + state))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setState, RXUtils.LOG_ERROR);
    }

    public void setState(State state) {
        // Each case except HIDDEN calls hideAll first, then shows the container and exactly one
        // section.
        switch (state) {
            case HIDDEN:
                hideAll();
                break;
            case ACTIVATING:
                hideAll();
                showContainer(true);
                showActivating(true);
                break;
            case NOT_ACCEPTED:
                hideAll();
                showContainer(true);
                showNotAccepted(true);
                break;
            case IMPORT_IN_PROGRESS:
                hideAll();
                showContainer(true);
                showInProgress(true);
                break;
            case SHOW_FACES:
                hideAll();
                showContainer(true);
                showFacesContainer(true);
                break;
        }
    }

    private void hideAll() {
        showContainer(false);
        showFacesContainer(false);
        showNotAccepted(false);
        showInProgress(false);
        showActivating(false);
    }

    private void showActivating(boolean show) {
        View actionView = containerView.findViewById(R.id.faces_enabling_progress);
        actionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showInProgress(boolean show) {
        View actionView = containerView.findViewById(R.id.faces_import_in_progress);
        actionView.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    private void showNotAccepted(boolean show) {
        View actionView = containerView.findViewById(R.id.faces_call_to_action_enable);
        actionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showFacesContainer(boolean show) {
        View faceListView = containerView.findViewById(R.id.faces_recycler_view_with_title);
        faceListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateUi() {
        // distinctUntilChanged here removes repeats within this one read; repeats across separate
        // calls are removed by the subject chain.
        Observable<State> faceFeatureObs = new FaceFeatureCompat().getFaceFeature()
                .map(this::toState)
                .distinctUntilChanged();
        faceFeatureObs.subscribe(faceStateSubject::onNext, RXUtils.LOG_ERROR);
    }

    /**
     * ACTIVATABLE maps to NOT_ACCEPTED and ACTIVATING to IMPORT_IN_PROGRESS; ACTIVE depends on
     * labels, and a missing or other status hides the row.
     */
    private State toState(Feature feature) {
        if (feature.getStatus() == null) {
            Log.error(TAG_LOG, "no status in feature, hiding the view");
            return State.HIDDEN;
        }
        switch (feature.getStatus()) {
            case ACTIVATABLE:
                return State.NOT_ACCEPTED;
            case ACTIVATING:
                return State.IMPORT_IN_PROGRESS;
            case ACTIVE: {
                // ACTIVE with no face-origin labels yet still shows IMPORT_IN_PROGRESS; faces
                // appear only once labels exist.
                if (sourcePlugin.hasLabelsWithOrigin(Labels.Origin.FACE)) {
                    return State.SHOW_FACES;
                } else {
                    return State.IMPORT_IN_PROGRESS;
                }
            }
            default:
                return State.HIDDEN;
        }

    }

    void showFaceConsentDialog() {
        final DialogManager dialogManager = PlatformFactory.getDialogManager();
        String title = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_dialog_title");
        String message = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_dialog_message");
        String ok = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_dialog_ok");
        String later = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_dialog_later");
        String activatingMsg = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_enabling");
        String laterMsg = Controller.getInstance().getLocalization().getLanguage("enable_face_consent_later");


        // Confirming shows the enabling message and starts activation, which still checks the
        // connection.
        Runnable initializeClick = () -> {
            Controller.getInstance().getDisplayManager().showMessage(activatingMsg);
            proceedActivation();
        };
        // Postponing shows a message and refreshes the state from the feature.
        Runnable laterClick = () -> {
            Controller.getInstance().getDisplayManager().showMessage(laterMsg);
            updateUi();
        };


        // No dialog appears without a screen; laterClick is passed again as the last callback, so
        // that path behaves like choosing later.
        if (screen != null) {
            dialogManager.showAlertDialog(screen, title, message, ok, initializeClick, later,
                    laterClick, null, null, laterClick);
        }
    }

}
