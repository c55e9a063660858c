/*
 * Shows an in-app alert dialog for the first auto import trouble status that the shared model
 * emits and that is past this dialog's own one-day silent period. The subscription runs on the
 * main thread and stops after that one status. Before the dialog is shown, the matching system
 * notification is cancelled. The dialog buttons either close the trouble for good through the
 * model or save a dismissal time in Configuration, which keeps that status out for a day. The
 * notification singleton's init must already have run, because dismissNotification uses the
 * context it sets.
 */
package com.gallavio.android.jobs.media.autoimport.troubleshooting;

import android.content.Intent;
import android.os.Build;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.RXUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 *  This class is responsible for showing in-app dialogs that guide the user
 *  in solving a trouble due to the potential blocking of the AutoImport Job
 *  from the Android OS.
 *
 *  It requires only a Screen reference, taken from Android UI.
 *
 * <br>
 *     Call {@link #init()} to start emitting dialogs. That will not happen if user has
 *     not logged in and if AutoImport feature is disabled.
 * <br>
 *
 */
public class AutoImportTroubleshootingDialog {

    /**
     * A status is held back while its last dismissal time plus this one day is not yet earlier
     * than now.
     */
    private static final long SILENT_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * The key is filled with the status's toString(), so each status gets its own timestamp, kept
     * apart from the notification's keys.
     */
    private static final String CONF_KEY_DIALOG_LAST_DISMISSED_FORMAT =
            "AUTO_IMPORT_DIALOG_LAST_DISMISSED_%s";

    private final Screen screen;

    public static AutoImportTroubleshootingDialog from (Screen screen) {
        return new AutoImportTroubleshootingDialog(screen);
    }

    private AutoImportTroubleshootingDialog (Screen screen) {
        this.screen = screen;
    }

    /**
     * Because of firstElement, each call shows at most one dialog. The filter runs on whatever
     * thread the model emits on, and only render is moved to the main thread. The caller owns the
     * returned Disposable.
     */
    public Disposable init () {
        return AutoImportTroubleshootingModel.getInstance()
                .getTroubleShootingStatus()
                .filter(this::notInSilentPeriod)
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RXUtils.LOG_ERROR);

    }

    private void render (TroubleShootingStatus status) {
        dismissNotification(status);
        // ALL_RIGHT matches no case, so for it only the notification is cancelled and its
        // dismissal time saved.
        switch (status) {
            case AUTO_IMPORT_TROUBLE: {
                showAutoImportDialog();
                break;
            }
            case BATTERY_SAVER_TROUBLE: {
                showBatterySaverDialog();
                break;
            }
        }
    }

    private void showAutoImportDialog () {
        Localization localization = new AndroidLocalization(screen.getUiScreen());
        DialogManager.AlertDialogConfig config = new DialogManager.AlertDialogConfig();
        config.title = localization.getLanguage("autoimport_troubleshooting_dialog_generic_title");
        config.message = localization.getLanguage("autoimport_troubleshooting_dialog_generic_message");

        config.positiveActionText = localization
                .getLanguage("autoimport_troubleshooting_dialog_generic_positive_action");
        config.negativeActionText = localization.getLanguage("autoimport_troubleshooting_dialog_generic_negative_action");

        // Since the dialog is cancelable, backing out of it runs cancelActionRunnable, which only
        // silences the trouble for a day.
        config.cancelable = true;

        // The negative button closes the trouble for good, while cancelling the dialog only
        // records a dismissal.
        config.negativeActionRunnable = closeTrouble(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);
        config.cancelActionRunnable = dismissTrouble(TroubleShootingStatus.AUTO_IMPORT_TROUBLE);

        new AndroidDialogManager().showAlertDialog(screen, config);
    }

    private void showBatterySaverDialog () {
        Localization localization = new AndroidLocalization(screen.getUiScreen());
        DialogManager.AlertDialogConfig config = new DialogManager.AlertDialogConfig();
        config.title = localization.getLanguage("autoimport_troubleshooting_dialog_battery_saver_title");
        config.message = localization.getLanguage("autoimport_troubleshooting_dialog_battery_saver_message");

        config.positiveActionText = localization
                .getLanguage("autoimport_troubleshooting_dialog_battery_saver_positive_action");
        config.negativeActionText = localization
                .getLanguage("autoimport_troubleshooting_dialog_battery_saver_negative_action");
        config.neutralActionText = localization
                .getLanguage("autoimport_troubleshooting_dialog_battery_saver_neutral_action");
        config.cancelable = true;

        // The positive button records a dismissal and then opens settings. Neutral and cancel only
        // record a dismissal, and negative closes the trouble for good.
        config.positiveActionRunnable = goToBatterySaverSettings();
        config.negativeActionRunnable = closeTrouble(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);
        config.neutralActionRunnable = dismissTrouble(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);
        config.cancelActionRunnable = dismissTrouble(TroubleShootingStatus.BATTERY_SAVER_TROUBLE);

        new AndroidDialogManager().showAlertDialog(screen, config);
    }

    private void dismissNotification (TroubleShootingStatus status) {
        AutoImportTroubleshootingNotification.getInstance().dismissNotification(status);
    }

    /**
     * The dismissal is saved first, so the dialog stays quiet for a day after the user leaves for
     * settings. ACTION_BATTERY_SAVER_SETTINGS exists only from API 22 (LOLLIPOP_MR1), so older
     * devices fall back to the general settings screen.
     */
    private Runnable goToBatterySaverSettings () {
        return () -> {
            dismissTrouble(TroubleShootingStatus.BATTERY_SAVER_TROUBLE).run();
            String Action = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    ? android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS
                    : android.provider.Settings.ACTION_SETTINGS;
            Intent intent = new Intent(Action);
            screen.getUiScreen().startActivity(intent);
        };
    }

    /**
     * The timestamp is read when the runnable runs, not when the dialog is built.
     */
    private Runnable dismissTrouble (TroubleShootingStatus status) {
        return () -> saveDialogLastDismissed(status, System.currentTimeMillis());
    }

    /**
     * The model saves a closed flag and pushes the status into its stream, so live subscribers
     * recompute at once.
     */
    private Runnable closeTrouble (TroubleShootingStatus status) {
        return () -> AutoImportTroubleshootingModel.getInstance()
                .closeTrouble(status);
    }

    private void saveDialogLastDismissed (TroubleShootingStatus status,
            long dismissedTime) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveLongKey(String.format(CONF_KEY_DIALOG_LAST_DISMISSED_FORMAT,
                status.toString()), dismissedTime);
        configuration.save();
    }

    /**
     * For example, a dismissal saved at time T lets the status through only once now is greater
     * than T + 86,400,000 ms; at exactly that instant it is still held back. The default -1, or
     * any value of 0 or less, counts as never dismissed.
     */
    private boolean notInSilentPeriod (TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        long lastDismissedTime = configuration.loadLongKey(
                String.format(CONF_KEY_DIALOG_LAST_DISMISSED_FORMAT, status.toString()), -1);
        if (lastDismissedTime > 0) {
            return lastDismissedTime + SILENT_PERIOD_MILLIS < System.currentTimeMillis();
        } else {
            return true;
        }
    }

}
