package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MyConnectionsScreen;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * My Connections: lists the external services. A service already imported opens its connection
 * view, the others open their settings, where the import can be activated. The results come back
 * to the screen with the screen ids' ordinals as request codes.
 */
public class MyConnectionsScreenController {

    private static final String TAG_LOG = "MyConnectionsScreenController";

    private final MyConnectionsScreen screen;
    private final Controller controller;
    private final Localization localization;
    private final DisplayManager displayManager;

    /**
     * The service last pressed.
     */
    private String serviceName;

    public MyConnectionsScreenController(MyConnectionsScreen screen, Controller controller) {
        this.screen = screen;
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();

        ExternalServices externalServices = controller.getExternalServices();
        Vector<Service> services = externalServices != null ? externalServices.getAllServices() : new Vector<Service>();
        // Mail only sends items (share via): it is no account to connect and import from
        services.removeIf(service -> "mail".equals(service.getServiceName()));
        screen.setMyConnections(services);
    }

    public String getScreenTitle() {
        return localization.getLanguage("my_connections_title");
    }

    public String getHeaderTitleText() {
        return LocalizationUtils.getMessageWithAppName(localization, "my_connections_header");
    }

    public boolean isServiceImported(Service service) {
        return service.getImportedSources() != null && !service.getImportedSources().isEmpty();
    }

    public void servicePressed(Service service) {
        if (service == null) {
            return;
        }
        serviceName = service.getServiceName();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Service pressed: " + serviceName);
        }
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("SERVICE_NAME_PARAM", serviceName);
        Controller.ScreenID screenId = isServiceImported(service)
                ? Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID
                : Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID;
        displayManager.showScreenForResult(screenId, args, screenId.ordinal(), screen);
    }

    /**
     * The name of the service last pressed.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Whether the notification inviting to connect the services is shown.
     */
    public void setCheckboxStatus(boolean checked) {
        controller.getConfiguration().setMyConnectionsCheckBoxEnabled(checked);
    }
}
