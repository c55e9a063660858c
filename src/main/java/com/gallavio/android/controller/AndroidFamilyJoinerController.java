/*
 * Joins a family through the server's family join call with an invitation token, then reads the
 * members and the enabled status again. Besides the join itself, it supplies the dropping of the
 * pending invitation token and the texts of the join question, progress and error to
 * AndroidJoinerController. Controllers are kept one for each view and bound to the screen of the
 * latest from call.
 */
package com.gallavio.android.controller;

import android.view.View;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Joins the family of an invitation token, then reads the family again and tells the family
 * views. There is one controller for each family view.
 */
public class AndroidFamilyJoinerController extends AndroidJoinerController {

    /**
     * Weak keys: the entry goes once the view is no longer referenced elsewhere, so controllers do
     * not outlive their views.
     */
    private static final Map<View, AndroidFamilyJoinerController> controllers = new WeakHashMap<>();

    private AndroidFamilyJoinerController(View view, Screen screen) {
        super(view, screen);
    }

    public static synchronized AndroidFamilyJoinerController from(View view, Screen screen) {
        AndroidFamilyJoinerController controller = controllers.get(view);
        // A controller made for another screen is replaced, so the view always gets one bound to
        // the screen passed now.
        if (controller == null || controller.screen != screen) {
            controller = new AndroidFamilyJoinerController(view, screen);
            controllers.put(view, controller);
        }
        return controller;
    }

    @Override
    protected void doJoin(String token) throws Exception {
        Vector<String> params = new Vector<>();
        params.add("token=" + token);
        Configuration configuration = Controller.getInstance().getConfiguration();
        JSONObject response = new SapiHandler(configuration, configuration.getCredentialsProvider())
                .query("family", "join", params, null, null, "POST");
        // Only an answer with an error object fails the join; a null answer goes on to the
        // refresh.
        if (response != null && response.has("error")) {
            JSONObject error = response.getJSONObject("error");
            throw new SapiException(error.optString("code"), error.optString("message"));
        }
        // Reached only when the join raised no error, so the family read again includes the new
        // membership.
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
    }

    @Override
    protected void clearPendingJoin() {
        // Drops the stored token, so the same invitation is not offered again.
        Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    }

    @Override
    protected String getJoinQuestion() {
        return localization.getLanguage("join_family_question");
    }

    @Override
    protected String getJoiningMessage() {
        return localization.getLanguage("join_family_progress");
    }

    @Override
    protected String getJoinErrorMessage() {
        return localization.getLanguage("join_family_error");
    }
}
