/*
 * Subscribes to an intent provider and opens the system chooser with the resulting intent, showing
 * short messages as the share starts or fails. The progress message is shown on subscription,
 * results are handled on the Android main thread, and an empty result ends quietly with no
 * chooser. A mismatch error also triggers rescheduling of uploads for the local-only items it
 * lists.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.functional.Optional;
import com.gallavio.util.ItemUploadRescheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ShareWithChooser {

    public static ShareWithChooser with(
            IIntentProvider intentProvider,
            Context appContext,
            DisplayManager displayManager,
            Localization localization,
            Controller controller) {
        // The public factory always builds a fresh upload rescheduler from the controller; the
        // protected constructor lets one be passed in.
        return new ShareWithChooser(
                intentProvider,
                appContext,
                displayManager,
                localization,
                controller,
                new ItemUploadRescheduler(controller)
        );
    }

    protected ShareWithChooser(
            IIntentProvider intentProvider,
            Context appContext,
            DisplayManager displayManager,
            Localization localization,
            Controller controller,
            ItemUploadRescheduler uploadRescheduler
    ) {
        this.intentProvider = intentProvider;
        this.appContext = appContext;
        this.displayManager = displayManager;
        this.localization = localization;
        this.controller = controller;
        this.uploadRescheduler = uploadRescheduler;
    }

    public Disposable show() {
        // doOnSubscribe comes before observeOn, so the progress message runs on the thread that
        // calls show(); only the result and error callbacks move to the main thread.
        return intentProvider
                .getIntent()
                .doOnSubscribe(this::onSubscribe)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onComplete, this::onError);
    }

    /**
     * Only two error types get specific handling; errors of any other type show the generic
     * failure message.
     */
    private void onError(Throwable error) {
        if (error instanceof NoNetworkException) {
            displayManager.showMessage(localization.getLanguage("no_connection_toast"));
        } else if (error instanceof RemoteContentMismatchException) {
            RemoteContentMismatchException contentMismatchException = (RemoteContentMismatchException) error;
            int pluginId = contentMismatchException.getRefreshablePluginId();
            // The plugin is looked up by the id the exception carries, so uploads are rescheduled
            // under the plugin the items belong to.
            RefreshablePlugin plugin = controller.getRefreshablePluginManager().getRefreshablePlugin(pluginId);
            uploadRescheduler.rescheduleLocalItemUpload(
                    contentMismatchException.getLocalItemIds(),
                    plugin
            );
            displayManager.showMessage(
                    localization.getLanguageWithNumber(
                            "native_share_local_only_items",
                            contentMismatchException.getLocalItemsCount()
                    )
            );
        } else {
            displayManager.showMessage(localization.getLanguage("native_share_sent_to_message_content_failed"));
        }
    }

    private void onSubscribe(Disposable subscription) {
        displayManager.showMessage(localization.getLanguage("native_share_sent_to_message_content"));
    }

    private void onComplete(Optional<Intent> maybeIntent) {
        maybeIntent.ifPresent(shareIntent -> {
            shareIntent = Intent.createChooser(
                    shareIntent,
                    localization.getLanguage("share_via")
            );

            // The flags go on the chooser wrapper, not the inner intent; the new-task flag lets a
            // context that is not an activity start it.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            appContext.startActivity(shareIntent);

            // The success notification is sent once the chooser is launched, whether or not the
            // user then picks a target.
            SuccessNotification.sendNew();
        });
    }

    private final IIntentProvider intentProvider;
    private final Context appContext;
    private final DisplayManager displayManager;
    private final Localization localization;
    private final Controller controller;
    private final ItemUploadRescheduler uploadRescheduler;
}
