/*
 * Static helpers that warn about a forced logout. invalidCredentials shows a permanent error
 * crouton, and userDisabled shows an alert whose continue button clears the user-disabled dialog
 * flag in the configuration.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

public class AutologoutWarningDisplayer {

    private static final String TAG_LOG = "AutologoutWarningDisplayer";

    public static void invalidCredentials(Controller controller) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show warning force logout because credentials incorrect");
        }
        String message = controller.getLocalization().getLanguage("warning_bar_invalid_credentials");
        CroutonContent bar = new CroutonContent(message, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        bar.setImage(CroutonContent.DEFAULT_IMAGE);
        // Permanent, so the bar does not time out and stays until hidden, as performPostLoginTasks
        // does through hideLastCrouton.
        bar.setPermanent(true);

        controller.getDisplayManager().showCrouton(bar);
    }

    public static void userDisabled(Controller controller, Screen screen) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Show dialog force logout because user disabled");
        }
        Configuration configuration = controller.getConfiguration();
        Localization localization = controller.getLocalization();

        String message = localization.getLanguage("message_user_disabled");
        String okString = localization.getLanguage("dialog_continue");
        // The title is null, and the configuration flag is cleared only when the user presses
        // continue.
        PlatformFactory.getDialogManager().showAlertDialog(screen, null, message, okString,
                () -> configuration.setUserDisabledDialog(false));
    }
}
