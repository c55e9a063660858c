package com.gallavio.android.controller;

import android.view.View;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Joins what an invitation token opens (a shared album, a family), asking the user first or not.
 * The join runs on the io scheduler with a progress dialog over the screen of the view.
 */
public abstract class AndroidJoinerController {

    private static final String TAG_LOG = AndroidJoinerController.class.getSimpleName();

    protected final View view;
    protected final Screen screen;
    protected final Localization localization;
    protected final DisplayManager displayManager;

    private boolean visible = true;

    protected AndroidJoinerController(View view, Screen screen) {
        this.view = view;
        this.screen = screen;
        this.localization = Controller.getInstance().getLocalization();
        this.displayManager = Controller.getInstance().getDisplayManager();
    }

    /**
     * While not visible (its screen paused) the outcome of a join is not shown.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Asks the user whether to join; the invitation is consumed whatever the answer.
     */
    public void handleJoinWithQuestion(String token) {
        visible = true;
        clearPendingJoin();
        displayManager.askYesNoQuestion(screen, getJoinQuestion(), () -> join(token), null, 0);
    }

    public void handleJoinImmediately(String token) {
        visible = true;
        clearPendingJoin();
        join(token);
    }

    private void join(String token) {
        int progressDialogId = displayManager.showProgressDialog(screen, getJoiningMessage());
        Completable.fromAction(() -> doJoin(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    displayManager.dismissProgressDialog(screen, progressDialogId);
                    if (visible) {
                        onJoined();
                    }
                }, error -> {
                    Log.error(TAG_LOG, "Cannot join with token " + token, error);
                    displayManager.dismissProgressDialog(screen, progressDialogId);
                    if (visible) {
                        displayManager.showMessage(screen, getJoinErrorMessage());
                    }
                });
    }

    /**
     * Runs the join against the server and brings in what was joined; called on a worker thread.
     */
    protected abstract void doJoin(String token) throws Exception;

    /**
     * Removes the invitation waiting in the global properties, so it is handled once.
     */
    protected abstract void clearPendingJoin();

    protected abstract String getJoinQuestion();

    protected abstract String getJoiningMessage();

    protected abstract String getJoinErrorMessage();

    /**
     * Called on the main thread after a successful join.
     */
    protected void onJoined() {
    }
}
