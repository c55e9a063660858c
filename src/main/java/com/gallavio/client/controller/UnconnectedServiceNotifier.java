package com.gallavio.client.controller;

import com.gallavio.client.services.Service;
import com.gallavio.client.services.ServicesUtils;
import com.gallavio.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * @see NotificationTrigger
 */
public class UnconnectedServiceNotifier extends NotificationTrigger {

    //--------------------------------------------------------------- Constants

    private static final String TAG_LOG = 
            UnconnectedServiceNotifier.class.getSimpleName();

    public UnconnectedServiceNotifier(Controller controller) {
        // Default callback: shows the my-connections notification when the trigger fires.
        this(controller, new NotificationTriggerCallback(() -> {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Showing unconnected service notification");
            }

            controller.getNotificationController().showNotificationMyConnections();
        }, true));
    }

    public UnconnectedServiceNotifier(Controller controller,
            NotificationTriggerCallback showMyConnectionsNotification) {
        super(controller, showMyConnectionsNotification);
    }

    /**
     * Showing the my services notification.
     */
    @Override
    public void trigger() {
        triggerCallback();
    }

    /**
     * This notification is enabled when the user enabled it and at least
     * one service has not been connected.
     * @return true if the notification shall be shown
     */
    @Override
    public boolean isEnabled() {
        // The preference is checked first, so the cloud services are not read while the
        // notification is switched off.
        return controller.getConfiguration().isMyConnectionsCheckBoxEnabled() && 
                isAtLeastOneServiceNotConnected();
    }

    //--------------------------------------------------------------- Private methods

    /**
     * @return true if at least one of the cloud services has not been activated
     */
    private boolean isAtLeastOneServiceNotConnected() {

        // An empty list of cloud services leaves the loop unentered and yields false, so the
        // notification stays disabled.
        List<Service> cloudServices = ServicesUtils.getCloudServices(controller);
        Iterator<Service> cloudServicesIterator = cloudServices.iterator();

        while (cloudServicesIterator.hasNext()) {
            Service service = cloudServicesIterator.next();
            if (!isServiceActivated(service)) {
                return true;
            }

        }

        return false;
    }

    private boolean isServiceActivated(Service service) {
        // A null entry counts as not activated, so it alone makes the notification eligible.
        if (service == null) {
            return false;
        }
        // Only "importing" and "updating" count as activated; any other status, including null,
        // counts as not connected.
        return  "importing".equals(service.getImportStatus()) ||
                "updating".equals(service.getImportStatus());
    }
}
