/*
 * Runs the settings screen for one external service: it builds the screen's localized texts, sends
 * menu choices to the connection view or to an authenticator screen, and activates the import.
 * Activation needs a network connection and an authorized service; otherwise the authenticator
 * opens for a result, and onServiceAuthenticationResult reloads the service and activates on
 * success. activateImport runs the backend call on an IO thread and handles the outcome on the
 * Android main thread, opening a progress dialog on subscription and closing it in either outcome
 * handler. On success it records imported media types, notifies monitors, closes the screen and
 * schedules a refresh of matching sources.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ServiceSettingsScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ServiceSettingsScreenController {

    /**
     * Request code passed with the authenticator screen request in triggerServiceAuthorization.
     */
    public static final int SERVICE_AUTH_REQUEST_CODE = 1234;

    private static final String TAG_LOG = ServiceSettingsScreenController.class.getSimpleName();

    /**
     * Not final: onDestroy sets it to null, so later asynchronous callbacks may find no screen.
     */
    private ServiceSettingsScreen screen;
    /**
     * Replaced by reloadService after authentication, so authorization state and imported sources
     * come from ExternalServices rather than from the object the screen was opened with.
     */
    private Service service;

    private final Controller controller;
    private final DisplayManager displayManager;
    private final Localization localization;
    /**
     * May be null; activationSucceeded checks it before use.
     */
    private final ServicesImportMonitor importMonitor;

    /**
     * Set by onActivationStarted and read by both outcome handlers, so each activation closes the
     * dialog it opened; a second activation started before the first finishes overwrites it.
     */
    private int pdialogId;

    public ServiceSettingsScreenController(ServiceSettingsScreen screen,
                                           Service service,
                                           Controller controller) {
        this.screen = screen;
        this.service = service;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
        this.importMonitor = controller.getServicesImportMonitor();
    }

    /**
     * Drops the screen reference; invalidateMenu and activationSucceeded check for null
     * afterwards.
     */
    public void onDestroy() {
        screen = null;
    }

    public Screen getScreen() {
        return screen;
    }

    public void reconnectOptionSelected() {
        triggerServiceAuthorization();
    }

    public void viewConnectionMenuOptionSelected() {
        Map<String, Object> args = new HashMap<>();
        args.put("SERVICE_NAME_PARAM", service.getServiceName());

        displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, screen, args);
    }

    /**
     * The connection check shows the given message itself when offline, and nothing else happens;
     * an unauthorized service goes to the authenticator, whose result comes back through
     * onServiceAuthenticationResult.
     */
    public void activateImportSelected() {
        if (displayManager.isConnectionAvailableOrDisplayMessage(screen,
                localization.getLanguage("no_connection_toast"))) {
            if (isServiceAuthorized()) {
                activateImport();
            } else {
                triggerServiceAuthorization();
            }
        }
    }

    private void invalidateMenu() {
        if (screen != null) {
            screen.invalidateMenu();
        }
    }

    /**
     * Opens the authenticator for the current service name and tells the main screen controller,
     * if there is one, that a child screen is shown. Any exception is only logged, so the user
     * sees no error.
     */
    private void triggerServiceAuthorization() {
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("SERVICE_NAME_PARAM", service.getServiceName());

            DisplayManager dm = controller.getDisplayManager();
            dm.showScreenForResult(Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID, args,
                SERVICE_AUTH_REQUEST_CODE, screen);

            // This local variable hides the controller field, which is why the field is reached
            // through this.controller.
            MainScreenController controller = this.controller.getMainScreenController();
            if (controller != null) {
                controller.setChildShown();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to show service authenticator screen", e);
        }
    }

    /**
     * A failed authentication changes nothing. On success the service is reloaded first, so
     * activateImportInternal sees the imported sources as stored after authentication.
     */
    public void onServiceAuthenticationResult(boolean success) {
        if (success) {
            reloadService();
            activateImport();
        }
    }

    /**
     * Loads service status from the ExternalServices service
     */
    private void reloadService() {
        service = controller.getExternalServices().getService(service.getServiceName());
    }

    /**
     * doOnSubscribe runs on the subscribing thread before the work starts on the IO scheduler, so
     * the progress dialog is up before the backend call; both outcome handlers run on the main
     * thread. The Disposable is not kept, so the activation cannot be cancelled from here.
     */
    public void activateImport() {

        Completable.fromAction(() -> activateImportInternal())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> onActivationStarted(disposable))
            .subscribe(() -> onActivationSucceeded(), e -> onActivationFailed(e));
    }

    private void onActivationStarted(Disposable disposable) {
        pdialogId = displayManager.showProgressDialog(screen, localization.getLanguage("message_please_wait"), null);
    }

    /**
     * The dialog is closed and the menu refreshed before the post-activation steps, which hide the
     * screen.
     */
    private void onActivationSucceeded() {
        displayManager.dismissProgressDialog(screen, pdialogId);
        invalidateMenu();
        activationSucceeded();
    }

    private void onActivationFailed(Throwable e) {
        Log.error(TAG_LOG, () -> "External service: activation failed", e);
        displayManager.dismissProgressDialog(screen, pdialogId);
        invalidateMenu();
        activationFailed(e);
    }

    public boolean getShowViewConnectionMenuOption() {
        return isServiceAuthorized();
    }

    public String getScreenTitle() {
        return service.getDisplayName();
    }

    private ExternalServices getExternalServices() {
        return controller.getExternalServices();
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
     * The template is chosen per service name and ${SERVICE_NAME} is replaced by the display name;
     * for example "Activate ${SERVICE_NAME}" with display name "Photos" gives "Activate Photos".
     */
    public String getActivationButtonText() {
        String text = localization.getLanguageWithService("service_settings_screen_activate_button", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        return text;
    }

    public String getTitleText() {
        String text = localization.getLanguageWithService("service_settings_screen_title", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        // Titles also accept ${APP_SERVICE_NAME}, filled from the "service_name" string.
        text = StringUtil.replaceAll(text, "${APP_SERVICE_NAME}", localization.getLanguage("service_name"));
        return text;
    }

    public String getDescriptionLine1Text() {
        return localization.getLanguageWithService("service_settings_screen_description_line1", service.getServiceName());
    }

    public String getDescriptionLine2Text() {
        return localization.getLanguageWithService("service_settings_screen_description_line2", service.getServiceName());
    }

    /**
     * Runs on the IO thread. If the service already lists imported sources, no backend call is
     * made and the activation still ends in the success path; otherwise any exception from the
     * handler reaches onActivationFailed.
     */
    private void activateImportInternal() throws Exception {

        if (service.getImportedSources() != null && !service.getImportedSources().isEmpty()) {
            Log.info(TAG_LOG, () -> "Import already triggered by the server");
        } else {
            ExternalServiceHandler externalServiceHandler = createExternalServiceHandler();
            externalServiceHandler.activateImport(service);
        }
    }

    /**
     * Order: monitor report, imported sources saved, import monitor told, result set on the
     * screen, screen hidden, confirmation message shown, refresh scheduled.
     */
    private void activationSucceeded() {
        sendActivationEventToMonitor();
        addImportedSourcesToExternalServices();
        if (importMonitor != null) {
            importMonitor.importStarted(service);
        }
        if (screen != null) {
            screen.setImportActivatedResult(true);
        }
        displayManager.hideScreen(screen);
        showActivationSucceededMessage();
        triggerRefresh();
    }

    /**
     * The report's keys and values are themselves localized strings looked up by tag name.
     */
    private void sendActivationEventToMonitor() {
        Localization l = controller.getLocalization();
        HashMap<String, String> params = new HashMap<>();
        params.put(l.getLanguage("monitor_tag_cloud"), service.getServiceName());
        params.put(l.getLanguage("monitor_tag_action"), l.getLanguage("monitor_tag_enable"));
        displayManager.reportToMonitor(l.getLanguage("monitor_tag_xcloud"), params);
    }

    private void activationFailed(Throwable e) {
        if (isProcessingError(e)) {
            showActivationFailedProcessingMessage();
        } else {
            showActivationFailedMessage();
        }
    }

    /**
     * True only for a SapiException whose code equals "EXT-SRV-1015"; a null code or any other
     * throwable gives false.
     */
    private boolean isProcessingError(Throwable error) {
        if (error instanceof SapiException) {
            SapiException exception = (SapiException) error;
            return "EXT-SRV-1015".equals(exception.getCode());
        } else {
            return false;
        }
    }

    private void showActivationSucceededMessage() {
        String text = localization.getLanguageWithService("service_settings_screen_activate_succeeded_message", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, text);
    }

    private void showActivationFailedMessage() {
        String text = localization.getLanguageWithService("service_settings_screen_activate_failed_message", service.getServiceName());
        displayManager.showMessage(screen, text);
    }

    private void showActivationFailedProcessingMessage() {
        String text = localization.getLanguageWithService("service_settings_screen_activate_failed_deletioninprogress_message", service.getServiceName());
        text = StringUtil.replaceAll(text, "${SERVICE_NAME}", service.getDisplayName());
        displayManager.showMessage(screen, text);
    }

    /**
     * Refreshes only enabled, working media sources that have a metadata table and whose
     * GallavioMediaSyncSource lists this service name among its supported origins. If none match,
     * an empty list is scheduled.
     */
    private void triggerRefresh() {
        ArrayList<Integer> sourceIds = new ArrayList<>();

        final Enumeration<SourcePlugin> en = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (en.hasMoreElements()) {
            SourcePlugin source = en.nextElement();

            // Uses the same selection as addImportedSourcesToExternalServices, so the sources
            // refreshed are those whose media types were just recorded.
            if (source.isMedia() && source.getMetadataTable() != null) {
                if (source.getSyncSource() instanceof GallavioMediaSyncSource) {
                    GallavioMediaSyncSource fms = (GallavioMediaSyncSource) source.getSyncSource();
                    if (fms.getSupportedOrigins().contains(service.getServiceName())) {
                        sourceIds.add(source.getId());
                    }
                }
            }
        }

        PlatformFactory.createRefreshScheduler().schedule(true, sourceIds);
    }

    /**
     * Adds every SAPI media type of each matching source to the service, then saves the service
     * once, even when no source matched.
     */
    private void addImportedSourcesToExternalServices() {

        final Enumeration<SourcePlugin> en = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (en.hasMoreElements()) {
            SourcePlugin source = en.nextElement();

            if (source.isMedia() && source.getMetadataTable() != null) {
                if (source.getSyncSource() instanceof GallavioMediaSyncSource) {
                    GallavioMediaSyncSource fms = (GallavioMediaSyncSource) source.getSyncSource();
                    if (fms.getSupportedOrigins().contains(service.getServiceName())) {
                        for (String sapiMediaType : source.getSapiMediaTypes()) {
                            service.addImportedSource(sapiMediaType);
                        }
                    }
                }
            }
        }

        getExternalServices().saveService(service);
    }

    /**
     * Reads the flag cached on the service object and does not query the backend.
     */
    private boolean isServiceAuthorized() {
        return service.getIsAuthorized();
    }
}
