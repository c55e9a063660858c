/*
 * Backs the account settings screen: logout and discard-changes prompts, opening the subscription
 * screen, phone number normalization and emptying the trash. initTrash fetches the trashed-item
 * count on a background thread into itemsToTrash. emptyTrash reads that count to choose between a
 * confirmation question and a plain message. On confirmation a second thread deletes the trashed
 * items, reports the count fetched earlier and sets it to 0. Because itemsToTrash is written by
 * background threads and read by screen calls, the order of initTrash and emptyTrash decides what
 * the user sees.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.AccountQuotaHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

public class AccountSettingsScreenController {

    private static final String TAG_LOG = "AccountSettingsScreenController";

    /**
     * Carries no data; the message type itself is the signal on the bus.
     */
    static public class ProfileUpdatedMessage extends BusMessage {
    }

    private AccountSettingsScreen screen    = null;
    private Controller controller           = null;
    private Localization localization       = null;
    private Configuration configuration     = null;
    private DisplayManager displayManager = null;
    private ProfileHelper profileHelper     = null;

    /**
     * Passed as the second argument when the subscription screen is opened.
     */
    private static String UPDATE_PLAN       = "updatePlan";
    /**
     * Stays -1 until the count fetch succeeds; emptyTrash treats -1 and 0 alike as an empty trash.
     */
    private int itemsToTrash = -1;
    private AccountQuotaHandler accountQuotaHandler;

    public AccountSettingsScreenController(Controller controller, AccountSettingsScreen screen) {
        this.controller = controller;

        this.localization = controller.getLocalization();
        this.configuration = controller.getConfiguration();
        this.displayManager = controller.getDisplayManager();

        this.screen = screen;
        // Overridable factory called from the constructor, so an override runs before any subclass
        // field initializers.
        accountQuotaHandler = createAccountQuotaHandler(configuration);
        profileHelper = new ProfileHelper(controller);
    }

    protected AccountQuotaHandler  createAccountQuotaHandler(Configuration configuration){
        return new AccountQuotaHandler(configuration);
    }

    /**
     * Returns at once; an emptyTrash call before the fetch finishes still sees -1 and shows the
     * empty-trash message.
     */
    public void initTrash(){
        InitTrashedItemsCountThread initTrashedItemsCountThread = new InitTrashedItemsCountThread();
        initTrashedItemsCountThread.start();
    }


    /**
     * Normalize the phone number so that it starts with a leading +,
     * replacing a leading 00 if present
     * @param phoneNumber the phone number to normalize
     */
    public String normalizePhoneNumber(String phoneNumber) {
        // Examples: "0049123" becomes "+49123", "49123" becomes "+49123", "+49123" is unchanged;
        // null and "" are returned as given, and spaces are not removed.
        if (StringUtil.isNotNullNorEmpty(phoneNumber)) {
            if (phoneNumber.startsWith("00")) {
                phoneNumber = "+" + phoneNumber.substring(2);
            } else if (!phoneNumber.startsWith("+")) {
                phoneNumber = "+" + phoneNumber;
            }
        }
        return phoneNumber;
    }



    public void promptLogout() {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "logout");
        }

        String msg = localization.getLanguage("dialog_logout");

        Runnable yesAction = new Runnable() {
            public void run() {
                // Logout runs first, then the cast session is disconnected and the screen notified
                // of the account change.
                controller.getLogoutHandler().logoutAccountSettingScreen(screen);
                screen.disconnectCast();
                screen.notifyAccountChange();
            }
        };

        Runnable noAction = new Runnable() {
            public void run() {}
        };

        displayManager.askYesNoQuestion(screen, msg, yesAction, noAction, 0);
    }

    public void promptConfirmExit() {
        String msg = localization.getLanguage("account_prompt_discard_changes");

        Runnable okAction = new Runnable() {
            public void run() {
                screen.performExit();
            }
        };

        Runnable cancelAction = new Runnable() {
            public void run() {
            }
        };

        // Cancel does nothing, so the screen stays open with its unsaved changes.
        displayManager.askOkCancelQuestion(screen, msg, okAction, cancelAction, 0);
    }


    

    public void emptyTrash() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "emptyTrash");
        }
        try {

            // Connectivity is checked here and again inside the OK action, because the connection
            // can drop while the question is open.
            if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                return;
            }

            // Example: a count of 3 asks a question built with 3; a count of 0 or -1 shows the
            // empty-trash message instead.
            if (itemsToTrash > 0){
                String msg = localization.getLanguageWithNumber("accountsettings_dialog_trash_question", itemsToTrash);
                Runnable okAction = new Runnable() {
                    public void run() {
                        if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                            return;
                        }
                        EmptyTrashThread emptyTrashThread = new EmptyTrashThread();
                        emptyTrashThread.start();

                    }
                };

                // No cancel action
                displayManager.askEmptyTrashQuestion(screen, msg, okAction, null,0);
            } else {
                String msg = localization.getLanguage("accountsettings_dialog_empty_trash_message");
                 displayManager.showMessage(screen, msg);
            }
        } catch (Exception e) {
            // Failures are only logged; the user sees no message from this path.
            Log.error(TAG_LOG, "Cannot do empty trash.", e);
        }
    }

    public void chooseSubscription() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "chooseSubscription");
        }
        try {
            if (!displayManager.isConnectionAvailableOrDisplayMessage(screen, localization.getLanguage("no_connection_toast"))) {
                return;
            }
            displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, UPDATE_PLAN, null);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot show choose subscription screen", e);
        }
    }

    /**
     * Check if profile data on the screen has changed
     */
    public boolean checkForChanges() {
        // Delegates entirely to the screen's own change tracking.
        return screen.hasProfileChanges();
    }

    public void displayMessage(String event){
        displayManager.showMessage(screen, event);
    }

    private class InitTrashedItemsCountThread extends Thread {
        public void run() {
            try {
                // On failure the previous value stays, so the first failed fetch leaves -1 and the
                // trash is reported as empty.
                itemsToTrash = accountQuotaHandler.getAllTrashedItemsCount();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to retrieve trashed items count", e);
            }
        }
    }

    private class EmptyTrashThread extends Thread {
        /**
         * Set only after deleteAllSoftDeletedItems returns without throwing; endLoading reads it
         * to decide whether to report success.
         */
        private boolean trashEmptied = false;

        public void run() {
            try {
                startLoading();
                accountQuotaHandler.deleteAllSoftDeletedItems();
                trashEmptied = true;
            } catch(Exception e){
                Log.error(TAG_LOG, "Failed to empty trash ", e);
            }finally{
                // In finally, so screen.endTrashDelete runs after a failure as well as after
                // success.
                endLoading();
            }
        }

        private void startLoading(){
            if(Log.isLoggable(Log.DEBUG)){
                Log.debug(TAG_LOG, "Start empty trash");
            }
        }

        private void endLoading(){
            if(Log.isLoggable(Log.DEBUG)){
                Log.debug(TAG_LOG, "End empty trash");
            }
            // After a successful deletion the message uses the count fetched earlier. The count is
            // then reset to 0, so a later emptyTrash shows the empty message.
            if (trashEmptied) {
                String msg = localization.getLanguageWithNumber("accountsettings_trash_message", itemsToTrash);
                displayManager.showMessage(screen, msg);
                itemsToTrash = 0;
            }
            screen.endTrashDelete();
        }
    }
}
