package com.gallavio.android.smsbackup;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;

public class DefaultSMSAppManager {

    /**
     * The two request codes must stay distinct so the activity's result handler can tell a change
     * request from a restore request.
     */
    public static final int CHANGE_DEFAULT_APP_REQUEST_CODE = 2;
    public static final int RESTORE_DEFAULT_APP_REQUEST_CODE = 3;

    private Activity activity;

    /**
     * The default SMS app this app asked to replace, so the restore can hand the role back to it.
     * Static, as each screen makes its own manager.
     */
    private static String previousDefaultSmsPackage;

    public DefaultSMSAppManager(Activity parentActivity) {
        activity = parentActivity;
    }

    public boolean isDefaultSMSApplication() {
        // getDefaultSmsPackage can return null when no default is set; calling equals on our own
        // package name then yields false instead of throwing.
        return getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(activity));
    }

    /**
     * Shows a user disclaimer (using an intent) that will ask the user if
     * we can change the default sms app. This method always uses the current
     * app, and remembers the default app it replaces.
     */
    public void showChangeSMSAppDisclamer() {
        previousDefaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
        showChangeSMSAppDisclamer(getPackageName());
    }

    /**
     * Shows a user disclaimer (using an intent) that will ask the user if
     * we can change the default sms app
     *
     * @param packageName the package name of the app to be set as default one.
     * It cannot be null.
     */
    public void showChangeSMSAppDisclamer(String packageName) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
        activity.startActivityForResult(intent, CHANGE_DEFAULT_APP_REQUEST_CODE);
    }

    /**
     * Prompts only when SMS backup is enabled and this app currently holds the default SMS role,
     * so the user can hand the role back.
     */
    public void checkAndRestoreDefaultSMSApplication() {
        if (Controller.getInstance().getCustomization().isSMSBackupEnabled()) {
            if (isDefaultSMSApplication()) {
                showRestoreDefaultDialog();
            }
        }
    }

    private void showRestoreDefaultDialog() {

        Localization loc = Controller.getInstance().getLocalization();
        String message = LocalizationUtils.getMessageWithAppName(loc, "change_default_sms_application");
        String buttonText = loc.getLanguage("change_default_sms_application_positive_action");

        // The cast requires the parent activity to implement Screen; any other activity throws
        // ClassCastException here.
        PlatformFactory.getDialogManager().showAlertDialog((Screen) activity,
                null,
                message,
                buttonText,
                () -> handleDialogAction());
    }

    private void handleDialogAction() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultSmsPackage);
        activity.startActivityForResult(intent, RESTORE_DEFAULT_APP_REQUEST_CODE);

    }

    private String getPackageName() {
        return activity.getPackageName();
    }
}
