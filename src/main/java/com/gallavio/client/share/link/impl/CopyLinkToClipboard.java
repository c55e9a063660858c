/*
 * Runs a link provider's request and reports progress and outcome to the user through display
 * messages. copy subscribes to the provider's Single, shows a "preparing" message at subscription,
 * and hands results to the Android main thread. On success the URL goes to the clipboard, a done
 * message is shown and a success notification is sent. Failures are turned into localized
 * messages. A content-mismatch error first reschedules the upload of the local-only items it
 * names.
 */
package com.gallavio.client.share.link.impl;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.functional.Optional;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.ItemUploadRescheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class CopyLinkToClipboard {
    private final ILinkProvider linkProvider;
    private final DisplayManager displayManager;
    private final Localization localization;
    private final ItemUploadRescheduler uploadRescheduler;

    /**
     * Pulls the display manager and localization from the controller and creates a new upload
     * rescheduler for each instance.
     */
    public static CopyLinkToClipboard with(ILinkProvider linkProvider, Controller controller) {
        return new CopyLinkToClipboard(
                linkProvider,
                controller.getDisplayManager(),
                controller.getLocalization(),
                new ItemUploadRescheduler(controller));
    }

    public CopyLinkToClipboard(ILinkProvider linkProvider,
            DisplayManager displayManager,
            Localization localization,
            ItemUploadRescheduler uploadRescheduler) {
        this.linkProvider = linkProvider;
        this.displayManager = displayManager;
        this.localization = localization;
        this.uploadRescheduler = uploadRescheduler;
    }

    public Disposable copy() {

        // doOnSubscribe fires before the provider's scheduled work starts, so the "preparing"
        // message appears first. observeOn moves both callbacks to the main thread, which the
        // display and clipboard calls run on.
        return linkProvider.getLink()
                .doOnSubscribe(disposable -> onSubscribe(disposable))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(link -> onComplete(link), throwable -> onError(throwable));
    }

    private void onError(Throwable t) {
        // A mismatch means some items could not be resolved to server ids. The plugin is looked up
        // by the id stored in the exception through the Controller singleton, not through the
        // controller given to with. The message includes the count of local items.
        if (t instanceof RemoteContentMismatchException) {
            RemoteContentMismatchException mismatchException = (RemoteContentMismatchException) t;
            final RefreshablePlugin plugin = Controller.getInstance().getRefreshablePluginManager()
                    .getRefreshablePlugin(mismatchException.getRefreshablePluginId());
            uploadRescheduler.rescheduleLocalItemUpload(mismatchException.getLocalItemIds(), plugin);
            displayManager.showMessage(localization.getLanguageWithNumber("native_share_local_only_items", mismatchException.getLocalItemsCount()));
        } else if (t instanceof NoNetworkException) {
            displayManager.showMessage(localization.getLanguage("no_connection_toast"));
        } else {
            displayManager.showMessage(localization.getLanguage("share_get_link_failed"));
        }
    }

    private void onSubscribe(Disposable d) {
        displayManager.showMessage(localization.getLanguage("share_get_link_preparing_link"));
    }

    /**
     * An empty Optional comes from a null server response and gets the same message as an
     * unclassified error.
     */
    private void onComplete(Optional<String> link) {
        if (!link.isPresent()) {
            displayManager.showMessage(localization.getLanguage("share_get_link_failed"));
        } else {
            link.ifPresent(s -> PlatformFactory.sendToClipboard(s));
            displayManager.showMessage(localization.getLanguage("share_get_link_done"));
            // Sent only on the path where a link was copied.
            SuccessNotification.sendNew();
        }
    }
}
