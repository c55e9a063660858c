/*
 * Runs the screen that shows an external service connection and lets the user disconnect it. The
 * disconnect option is refused with a message while an import runs, unless the service has a
 * connection error; otherwise it needs a network connection and a yes answer before disconnect
 * starts a DisconnectThread. That thread shows progress, drops pending downloads of the service's
 * items, revokes authorization, reports to the monitor and schedules label syncs. On success it
 * refreshes the service and, in the refresh callback, clears the imported sources and authorized
 * flag, saves, reports the result to the screen and closes it; on failure it shows a message
 * chosen by error code.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ServiceInfoScreen;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceViewConnectionScreenController {

    private static final String TAG_LOG = ServiceViewConnectionScreenController.class.getSimpleName();

    private ServiceInfoScreen screen;
    /**
     * Changed in place after a successful disconnect (imported sources emptied, authorized flag
     * cleared) and then saved.
     */
    private final Service service;

    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;
    private final ServicesImportMonitor importMonitor;

    public ServiceViewConnectionScreenController(ServiceInfoScreen screen,
                                                 Service service,
                                                 Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.importMonitor = controller.getServicesImportMonitor();
    }

    public void onDestroy() {
        screen = null;
    }

    public Screen getScreen() {
        return screen;
    }

    public String getScreenTitle() {
        String text = localization.getLanguage("service_viewconnection_screen_title");
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    public void disconnectMenuOptionSelected() {
        // a service can be disconnected during import in case of error and the import was stopped by the error
        if (isImportInProgress() && !service.getHasConnectionError()) {
            String text = localization.getLanguage("service_viewconnection_screen_disconnect_failed_importinprogress_message");
            text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.showMessage(screen, text);
        } else if (displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"))) {
            String confirmationMessage = localization.getLanguage("service_viewconnection_screen_disconnect_confirmation_message");
            confirmationMessage = StringUtil.replaceAll(confirmationMessage, "${SERVICE_NAME}", service.getDisplayName());
            displayManager.askYesNoQuestion(screen, confirmationMessage, () -> disconnect(), null, 0);
        }
    }

    /**
     * With no import monitor this is false, so disconnecting is never blocked for lack of one.
     */
    private boolean isImportInProgress() {
        return importMonitor != null ? importMonitor.isImportInProgress(service) : false;
    }

    /**
     * The revoke and cleanup run on a new thread, so the caller's thread is not held by the
     * network calls.
     */
    public void disconnect() {

        if (displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"))) {
            DisconnectThread deactivationThread = new DisconnectThread();
            deactivationThread.start();
        }
    }

    public String getIntroText() {
        return localization.getLanguage("service_viewconnection_screen_intro");
    }

    public String getAccountName() {
    	return service.getAccountName();
    }

    public String getDescriptionText() {
        String text = localization.getLanguageWithService("service_viewconnection_screen_description", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    /**
     * Create a new external service handler. The caller must not cache the
     * returned value and instead must invoke this function every time it needs
     * to interact with the external service backend.
     */
    protected ExternalServiceHandler createExternalServiceHandler() {

        ExternalServiceHandler ret = new ExternalServiceHandler(controller,
                controller.getNetworkTaskExecutor(),
                0,
                0);

        return ret;
    }

    /**
     * A new single-thread scheduler runs four label syncs, 2, 5, 8 and 15 seconds from now.
     * shutdown() accepts no new tasks, but by the default policy of the scheduled executor the
     * delayed tasks already queued still run before its thread ends.
     */
    private void scheduleLabelRefresh() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 2, TimeUnit.SECONDS);
        executorService.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 5, TimeUnit.SECONDS);
        executorService.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 8, TimeUnit.SECONDS);
        executorService.schedule(() -> Controller.getInstance().getLabelsSyncManager().sync(), 15, TimeUnit.SECONDS);
        executorService.shutdown();
    }

    /**
     * Failures are logged and swallowed, so a failed report does not turn a completed revoke into
     * a disconnect failure in DisconnectThread.
     */
    private void sendDeactivationEventToMonitor() {
        try {
            Localization l = controller.getLocalization();
            HashMap<String, String> params = new HashMap<>();
            params.put(l.getLanguage("monitor_tag_cloud"), service.getServiceName());
            params.put(l.getLanguage("monitor_tag_action"), l.getLanguage("monitor_tag_disable"));
            displayManager.reportToMonitor(l.getLanguage("monitor_tag_xcloud"), params);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to send deactivation event to monitor", e);
        }
    }

    private class DisconnectThread extends Thread {

        @Override
        public void run() {

            int pdialogId = displayManager.showProgressDialog(screen,
                    localization.getLanguage("message_please_wait"), null);

            // Holds the first exception from the steps below and decides which branch runs after
            // the try.
            Exception error = null;
            try {
                // Pending downloads are dropped before the revoke, so they stay removed even when
                // the revoke then fails.
                removeCloudItemsFromPendingDownloads();
            	ExternalServiceHandler externalServiceHandler = createExternalServiceHandler();
                externalServiceHandler.revokeServiceAuthorization(service);
                sendDeactivationEventToMonitor();
                scheduleLabelRefresh();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to revoke service authorization", e);
                error = e;
            }

            if (error == null) {
                // The progress dialog stays up until this callback runs; the success flag is not
                // read, so the local reset happens after any completed refresh.
                controller.getExternalServices().refreshService(service.getServiceName(), new ExternalServices.RefreshListener() {
                    @Override
                    public void onRefreshCompleted(boolean success) {
                        // Reset the saved imported sources, they are obsolete, and clear the authorized flag
                        service.setImportedSources(new Vector<>());
                        service.setIsAuthorized(false);
                        controller.getExternalServices().saveService(service);

                        screen.setAccountDisconnectionResult(true);

                        displayManager.dismissProgressDialog(screen, pdialogId);

                        displayManager.hideScreen(screen);
                    }
                    @Override
                    public void onRefreshStarted() {
                        // not needed
                    }
                });

            } else {
                String text;
                // A processing error shows the same import-in-progress text that
                // disconnectMenuOptionSelected uses when blocking.
                if (isProcessingError(error)) {
                    text = localization.getLanguage("service_viewconnection_screen_disconnect_failed_importinprogress_message");
                    text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
                } else {
                    text = localization.getLanguage("service_viewconnection_screen_disconnect_failed_message");
                }
                displayManager.dismissProgressDialog(screen, pdialogId);
                displayManager.showMessage(screen, text);
            }
        }

        /**
         * Takes a single emission of the full pending-download list, flattens it, keeps items that
         * belong to this service and deletes each; stream errors are logged through
         * RXUtils.LOG_ERROR.
         */
        private void removeCloudItemsFromPendingDownloads() {
            PendingDownloadRepository pendingDownloadRepository = controller.getPendingDownloadRepository();
            if (pendingDownloadRepository != null) {
                pendingDownloadRepository
                        .getAll()
                        .take(1)
                        .flatMapIterable(pendingDownloads -> pendingDownloads)
                        .filter(download -> isItemToBeRemoved(download))
                        .subscribe(download -> removePendingDownload(download), RXUtils.LOG_ERROR);
            }
        }

        private void removePendingDownload(final PendingDownload download) {
            controller.getPendingDownloadRepository().delete(download);
        }

        /**
         * Keeps the download when its refreshable plugin is unknown or the item has no origin;
         * removes it when the item is no longer in the metadata table or its origin equals this
         * service's name. For example, a download whose item has origin equal to the service name
         * returns true.
         */
        private boolean isItemToBeRemoved(PendingDownload download) {
            RefreshablePlugin refreshablePlugin = controller.getRefreshablePluginManager()
                    .getRefreshablePlugin(download.getRefreshableId());
            if (refreshablePlugin != null) {
                Table table = refreshablePlugin.getMetadataTable();
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(download.getItemId(), table);
                if (itemTuple == null) {
                    return true;
                }
                String origin = MediaMetadataUtils.getItemStringValue("origin", itemTuple);
                if (origin != null) {
                    return origin.equals(service.getServiceName());
                }
            }
            return false;
        }
    }

    /**
     * Same rule as in the settings controller: only a SapiException with code "EXT-SRV-1015"
     * counts.
     */
    private boolean isProcessingError(Exception e) {
        if (e instanceof SapiException) {
            SapiException exception = (SapiException) e;
            return "EXT-SRV-1015".equals(exception.getCode());
        } else {
            return false;
        }
    }

}
