/*
 * Builds an invite form in code (a prompt, an address field that splits on commas, and a button)
 * and turns a button tap into invitations. A tap first checks the connection and parses the
 * addresses. If a family exists, at least one address is required and the invites start at once.
 * Otherwise the button is disabled while CreateFamilyTask creates the family off the main thread,
 * and onCreateFamilyResult then re-enables it and either sends the invites or reports the error.
 * The listener should be set before the tap, or the outcome is only shown on screen.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.gallavio.android.ContactPickerAdapter;
import com.gallavio.android.controller.AndroidFamilyAsyncTasks;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * The addresses to invite into the family, picked from the contacts' email addresses or typed.
 * When the user has no family yet it is created first (family?action=create); the invitations
 * then go out in the background and their outcome arrives on the bus as a FamilyInvitesMessage.
 */
public class FamilyInviteFragment extends BasicFragment {

    private static final String TAG_LOG = FamilyInviteFragment.class.getSimpleName();

    /**
     * Request code of the contacts permission, handed back by the host activity.
     */
    private static final int REQUEST_CODE_READ_CONTACTS = 1;

    /**
     * Told when the family exists and the invitations are on their way, or when it could not be
     * created.
     */
    public interface CreateCallback {
        /**
         * Called as soon as the invite task has been started, not when it finishes, and also when
         * a new family was created with no addresses to invite.
         */
        void onCreateSuccess();

        /**
         * The message comes from the failing exception and may be null.
         */
        void onCreateFailure(String errorMessage);
    }

    /**
     * May stay null; errors are then still shown on screen, but nobody else is told.
     */
    private CreateCallback callbackListener;
    /**
     * Null until onCreateView runs, which is why the permission result handler checks it.
     */
    private MultiAutoCompleteTextView addressesView;
    private Button inviteButton;

    public void setCallbackListener(CreateCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Localization localization = Controller.getInstance().getLocalization();
        // 16 dp in pixels; for example, density 2.0 gives 32 px of padding on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(getActivity());
        text.setText(localization.getLanguage("family_invite_text"));
        root.addView(text);

        addressesView = new MultiAutoCompleteTextView(getActivity());
        addressesView.setHint(localization.getLanguage("family_invite_addresses_hint"));
        // A picked suggestion is followed by a comma separator, which getAddresses splits on.
        addressesView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        root.addView(addressesView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        inviteButton = new Button(getActivity());
        inviteButton.setText(localization.getLanguage("family_invite_button"));
        inviteButton.setOnClickListener(v -> onInviteButtonClick());
        root.addView(inviteButton);

        // The contacts' addresses are suggested once the user allows reading them
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            // Without the adapter the field still accepts typed addresses, just with no
            // suggestions.
            setContactsAdapter();
        } else {
            // The answer does not come to this fragment directly; the host activity must forward
            // it to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        }
        return root;
    }

    /**
     * The host activity hands over the result of the contacts permission request.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // The grant array is empty when the request was interrupted, so its length is checked
        // before reading the first entry.
        if (requestCode == REQUEST_CODE_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && addressesView != null) {
            setContactsAdapter();
        }
    }

    private void setContactsAdapter() {
        addressesView.setAdapter(new ContactPickerAdapter(getActivity(), null));
    }

    /**
     * The addresses typed, separated by commas, semicolons or blanks.
     */
    private String[] getAddresses() {
        Vector<String> addresses = new Vector<String>();
        for (String address : addressesView.getText().toString().split("[,;\\s]+")) {
            // Drops the empty piece left by leading separators, so text made only of separators
            // gives an empty array.
            if (address.length() > 0) {
                addresses.add(address);
            }
        }
        return addresses.toArray(new String[addresses.size()]);
    }

    private void onInviteButtonClick() {
        Controller controller = Controller.getInstance();
        // When offline, the display manager shows the toast and the tap is ignored.
        if (!controller.getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getContainerUiScreen(),
                controller.getLocalization().getLanguage("no_connection_toast"))) {
            return;
        }
        String[] addresses = getAddresses();
        if (FamilyHelper.getInstance().familyExists()) {
            // An empty list is rejected only here; with no family yet, the family is still created
            // and no invites go out.
            if (addresses.length == 0) {
                controller.getDisplayManager().showMessage((Screen) getContainerUiScreen(),
                        controller.getLocalization().getLanguage("family_invite_no_address"));
                return;
            }
            sendInvitations(addresses);
        } else {
            // Stops a second create request while one is running; onCreateFamilyResult enables the
            // button again in both outcomes.
            inviteButton.setEnabled(false);
            new CreateFamilyTask(this, addresses).execute();
        }
    }

    private void sendInvitations(String[] addresses) {
        // With no addresses there is nothing to send, but success is still reported below.
        if (addresses.length > 0) {
            new AndroidFamilyAsyncTasks.Invite(getActivity()).execute(addresses);
        }
        if (callbackListener != null) {
            callbackListener.onCreateSuccess();
        }
    }

    /**
     * Runs on the main thread from onPostExecute; a null error means the family now exists.
     */
    private void onCreateFamilyResult(String[] addresses, Exception error) {
        inviteButton.setEnabled(true);
        if (error == null) {
            sendInvitations(addresses);
        } else {
            String message = error.getMessage();
            // If the fragment was detached while the task ran, no message is shown, but the
            // listener is still told.
            if (getActivity() != null) {
                Controller.getInstance().getDisplayManager().showMessage((Screen) getContainerUiScreen(), message);
            }
            if (callbackListener != null) {
                callbackListener.onCreateFailure(message);
            }
        }
    }

    /**
     * Creates the user's family on the server and reads it back, so the family hub shows it.
     */
    private static class CreateFamilyTask extends AsyncTask<Void, Void, Exception> {

        private final FamilyInviteFragment fragment;
        private final String[] addresses;

        CreateFamilyTask(FamilyInviteFragment fragment, String[] addresses) {
            this.fragment = fragment;
            this.addresses = addresses;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The request body is {"data":{}}.
                JSONObject body = new JSONObject();
                body.put("data", new JSONObject());
                Configuration configuration = Controller.getInstance().getConfiguration();
                JSONObject response = new SapiHandler(configuration, configuration.getCredentialsProvider())
                        .query("family", "create", null, null, body, "POST");
                // An "error" object in a reply is turned into a SapiException with its code and
                // message, so server-side refusals go down the same path as thrown errors.
                if (response != null && response.has("error")) {
                    JSONObject error = response.getJSONObject("error");
                    throw new SapiException(error.optString("code"), error.optString("message"));
                }
                // Reloads the members before reporting success, so FamilyHelper already sees the
                // new family when the invites go out.
                FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
                return null;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot create the family", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            fragment.onCreateFamilyResult(addresses, error);
        }
    }
}
