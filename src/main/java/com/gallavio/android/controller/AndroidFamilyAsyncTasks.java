package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.engine.FamilyInvitesMessage;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.Vector;

/**
 * The family hub operations that go to the server, run off the UI thread. Each task reports its
 * outcome to an optional FamilyOperationCallback on the UI thread.
 */
public class AndroidFamilyAsyncTasks {

    private static final String TAG_LOG = "AndroidFamilyAsyncTasks";

    public interface FamilyOperationCallback {
        void onFamilyOperationSuccess();

        void onFamilyOperationFailure(String description);
    }

    /**
     * Runs one family operation and returns the exception it failed with, or null on success.
     */
    private abstract static class FamilyOperationTask extends AsyncTask<Void, Void, Exception> {

        protected final Context context;
        private final FamilyOperationCallback callback;

        FamilyOperationTask(Context context, FamilyOperationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        protected abstract void runOperation(FamilyHelper familyHelper) throws Exception;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                runOperation(FamilyHelper.getInstance());
                return null;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Family operation failed", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (callback == null) {
                return;
            }
            if (error == null) {
                callback.onFamilyOperationSuccess();
            } else {
                callback.onFamilyOperationFailure(error.getMessage());
            }
        }
    }

    /**
     * The current user leaves the family.
     */
    public static class Exit extends FamilyOperationTask {

        public Exit(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.leaveFamily();
        }
    }

    /**
     * The family owner deletes the family for all its members.
     */
    public static class Delete extends FamilyOperationTask {

        public Delete(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.deleteFamily();
        }
    }

    /**
     * Reads the family members and the family hub enabled status from the server.
     */
    public static class UpdateFamilyMembers extends FamilyOperationTask {

        public UpdateFamilyMembers(Context context, FamilyOperationCallback callback) {
            super(context, callback);
        }

        @Override
        protected void runOperation(FamilyHelper familyHelper) throws Exception {
            familyHelper.updateFamilyMembersAndEnabledStatus();
        }
    }

    /**
     * Invites the given addresses into the user's family (family?action=invite, one address a
     * call). The outcome goes on the bus as a FamilyInvitesMessage: code 0 when every address was
     * invited, else code 1 with the server's description and the addresses that were not.
     */
    public static class Invite extends AsyncTask<String, Void, FamilyInvitesMessage> {

        protected final Context context;

        public Invite(Context context) {
            this.context = context;
        }

        @Override
        protected FamilyInvitesMessage doInBackground(String... addresses) {
            Vector<String> failed = new Vector<String>();
            String description = null;
            for (String address : addresses) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("email", address);
                    sendFamilyInvite(data);
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot invite " + address + " into the family", e);
                    failed.add(address);
                    description = e.getMessage();
                }
            }
            if (failed.isEmpty()) {
                return new FamilyInvitesMessage(0, null, new String[0]);
            }
            return new FamilyInvitesMessage(1, description, failed.toArray(new String[failed.size()]));
        }

        @Override
        protected void onPostExecute(FamilyInvitesMessage message) {
            Bus.getInstance().sendMessage(message);
        }
    }

    /**
     * Asks the server for an invitation link into the user's family (family?action=invite with no
     * address) and offers it to the apps of the device that share text.
     */
    public static class GetInvitationLink extends AsyncTask<Void, Void, String> {

        private final Screen screen;
        private String error;

        public GetInvitationLink(Screen screen) {
            this.screen = screen;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject response = sendFamilyInvite(new JSONObject());
                return response.getJSONObject("data").optString("invitationurl", null);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot get the family invitation link", e);
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String link) {
            Controller controller = Controller.getInstance();
            if (StringUtil.isNullOrEmpty(link)) {
                controller.getDisplayManager().showMessage(screen, error != null ? error
                        : controller.getLocalization().getLanguage("family_invitation_link_failed"));
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            Activity activity = screen.getUiScreen();
            activity.startActivity(Intent.createChooser(shareIntent,
                    controller.getLocalization().getLanguage("share_via")));
        }
    }

    /**
     * family?action=invite with the given data.
     *
     * @return the server's answer
     * @throws SapiException with the server's error
     */
    private static JSONObject sendFamilyInvite(JSONObject data) throws Exception {
        JSONObject body = new JSONObject();
        body.put("data", data);
        Configuration configuration = Controller.getInstance().getConfiguration();
        JSONObject response = new SapiHandler(configuration, configuration.getCredentialsProvider())
                .query("family", "invite", null, null, body, "POST");
        if (response == null) {
            throw new SapiException("", "No answer from the server");
        }
        if (response.has("error")) {
            JSONObject error = response.getJSONObject("error");
            throw new SapiException(error.optString("code"), error.optString("message"));
        }
        return response;
    }
}
