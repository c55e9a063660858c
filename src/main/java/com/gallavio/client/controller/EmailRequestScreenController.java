/*
 * Asks the user for an email address and sends it to the server before the flow continues.
 * initScreen fills in the device's email address when one is known. continuePressed checks the
 * address locally and then hands it to a worker thread, which shows a progress dialog and calls
 * ProfileHelper to update the email. On success the email is stored in the local profile, the
 * configuration is marked as no longer waiting for an email and saved, and the screen moves on. On
 * failure a localized message is shown and a monitoring event carrying the server error code is
 * reported.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.EmailRequestScreen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class EmailRequestScreenController {

    private static final String TAG_LOG = "EmailRequestScreenController";

    private EmailRequestScreen screen;
    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private DisplayManager displayManager;

    public EmailRequestScreenController(EmailRequestScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        configuration = controller.getConfiguration();
        localization  = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    public void initScreen() {
        String email = configuration.getDeviceInfo().getEmailAddress();

        // Set email address if available
        if(StringUtil.isNotNullNorEmpty(email)){
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Found default email address: " + email);
            }
            screen.setEmail(email);
        }

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_START.toString());
    }

    /**
     * Runs the server update off the UI thread. Each outcome hides the progress dialog before it
     * shows anything else, so a message or the next screen never sits behind the dialog.
     */
    private class UpdateEmailThread extends Thread {
        private String email;

        public UpdateEmailThread(final String email) {
            this.email = email;
        }

        @Override
        public void run() {
            try {
                updateStarted();
                // Blocks this worker thread until the server answers; a SapiException skips
                // updateSuccess, so nothing is saved locally on failure.
                new ProfileHelper(controller).updateUserEmail(email);
                updateSuccess(email);
            } catch (SapiException e) {
                updateFailed(e);
            }
        }

        private void updateStarted() {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update started");
            }
            showProgressDialog(EmailRequestScreenController.this.localization.getLanguage("message_please_wait"));
        }

        private void updateSuccess(final String email) {
            if(Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Email update succeeded");
            }
            hideProgressDialog();
            // The profile and configuration are saved before navigating, so the next screen
            // already sees the email and the cleared pending flag.
            emailUpdated(email);
            screen.goToNextScreen();
        }

        private void updateFailed(final SapiException e) {
            Log.error(TAG_LOG, "Email update failed", e);
            hideProgressDialog();
            String message = LocalizationUtils.getMessageFromException(e, localization);
            showMessage(message);

            // Report server error
            HashMap<String,String> params = new HashMap<String,String>();
            // The server's error code goes into the event parameters, letting failure reports be
            // grouped by code.
            params.put("code", e.getCode());
            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_FAILED_SERVER_ERROR.toString(), params);
        }
    }

    public void continuePressed() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "continuePressed");
        }

        MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_CONTINUE.toString());

        String email = screen.getEmail();
        // An invalid address never reaches the server: the user sees a warning, an invalid-email
        // event is reported, and they can edit the field and press continue again.
        if (isValidEmail(email)) {
            new UpdateEmailThread(email).start();
        } else {
            // Invalid email: show a warning and ask to try again
            showMessage(localization.getLanguage("emailrequestscreen_msgInvalidEmail"));
            MonitorReporterUtils.reportEvent(MonitorReporterUtils.Event.EMAIL_REQUEST_FAILED_INVALID_EMAIL.toString());
        }
    }

    protected void emailUpdated(String email) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emailUpdated");
        }
        
        // Save email
        ProfileModel profileModel = configuration.getProfileModel();
        profileModel.setUseremail(email);
        new ProfileHelper().saveProfileModel(profileModel);
        
        // Save configuration option for account creation
        configuration.setEmailRequestPending(false);
        configuration.setNewAccountCreated(true);
        configuration.save();
    }

    private boolean isValidEmail(String email) {
        return StringUtil.isValidEmail(email);
    }

    /**
     * Static, so all instances of this controller share one progress-dialog id; -1 means no dialog
     * is showing. Locking on the class object keeps show and hide from racing between threads.
     */
    private static int pDialogId = -1;
    protected void showProgressDialog(String message) {
        synchronized (EmailRequestScreenController.class) {
            // A second show call while a dialog is already up does nothing, so at most one dialog
            // is tracked and none is left behind.
            if (pDialogId == -1) {
                pDialogId = displayManager.showProgressDialog(screen, message);
            }
        }
    }

    protected void hideProgressDialog() {
        synchronized (EmailRequestScreenController.class) {
            if(pDialogId != -1) {
                displayManager.dismissProgressDialog(screen, pDialogId);
                pDialogId = -1;
            }
        }
    }

    protected void showMessage(String message) {
        displayManager.showMessage(screen, message);
    }

    /**
     * Returns true to claim the back press, so the user cannot leave this screen that way.
     */
    public boolean backPressed() {
        // Back button is disabled
        return true;
    }
}
