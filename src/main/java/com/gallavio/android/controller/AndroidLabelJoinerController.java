/*
 * Fills in the shared album parts of the join flow: the question with the album name, the progress
 * and error texts, the server call and the removal of the pending invitation. doJoin asks the
 * server to join with the token and then runs the labels sync so the album appears locally; the
 * base class runs it on a worker thread. The album name and types are set through the setters
 * after from creates the controller.
 */
package com.gallavio.android.controller;

import android.view.View;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.util.StringUtil;

/**
 * Joins a shared album from its invitation token; the album then comes in with the labels sync.
 */
public class AndroidLabelJoinerController extends AndroidJoinerController {

    private final String labelToken;
    private String labelName;
    private String sourceTypes;

    /**
     * The view's context is cast to Screen, so the view must sit in a context that implements
     * Screen, or construction throws ClassCastException.
     */
    private AndroidLabelJoinerController(View view, String labelToken) {
        super(view, (Screen) view.getContext());
        this.labelToken = labelToken;
    }

    public static AndroidLabelJoinerController from(View view, String labelToken) {
        return new AndroidLabelJoinerController(view, labelToken);
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * The media types of the album, comma separated.
     */
    public void setSourceTypes(String sourceTypes) {
        this.sourceTypes = sourceTypes;
    }

    @Override
    protected void doJoin(String token) throws Exception {
        LabelSapiManager.createNew().joinLabel(token);
        // The sync runs only after joinLabel returns; if joinLabel throws, no sync happens and the
        // base class shows the join error.
        Controller.getInstance().getLabelsSyncManager().sync();
    }

    @Override
    protected void clearPendingJoin() {
        // All three keys of the invitation are removed together, so no stale name or types outlive
        // the token.
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_TOKEN);
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_NAME);
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.JOIN_LABEL_SOURCE_TYPES);
    }

    @Override
    protected String getJoinQuestion() {
        // The album name replaces every ${LABEL_NAME} in the localized text; with no name set, the
        // placeholder becomes empty text rather than the word null.
        return StringUtil.replaceAll(localization.getLanguage("join_label_question"), "${LABEL_NAME}",
                labelName != null ? labelName : "");
    }

    @Override
    protected String getJoiningMessage() {
        return localization.getLanguage("join_label_progress");
    }

    @Override
    protected String getJoinErrorMessage() {
        return localization.getLanguage("join_label_error");
    }
}
