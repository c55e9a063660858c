/*
 * Supplies a source selection screen with the known devices and the external services that the
 * current source supports. A service is kept only if its name is among the sync source's supported
 * origins. The constructor registers this object on the message bus for RefreshMessage, and
 * onDestroy must be called to undo that. When a successful refresh arrives for this controller's
 * own plugin, both lists are rebuilt and pushed to the view. Device and service clicks are
 * forwarded unchanged to the view, which reports the selection to its caller.
 */
package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.view.DeviceViewOnClickListener;
import com.gallavio.client.ui.view.ServiceViewOnClickListener;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SourceSelectionViewController implements DeviceViewOnClickListener,
                                                      ServiceViewOnClickListener,
                                                      BusMessageHandler {

    private SourceSelectionView sourceSelectionView;
    private SourcePlugin sourcePlugin;
    private Localization localization;
    private Customization customization;
    private ExternalServices externalServices;
    private Devices devices;


    public SourceSelectionViewController(SourceSelectionView sourceSelectionView,
                                         SourcePlugin sourcePlugin,
                                         Controller controller) {
        this.sourceSelectionView = sourceSelectionView;
        this.sourcePlugin = sourcePlugin;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.externalServices = controller.getExternalServices();
        this.devices = controller.getDevices();

        // Registration happens as soon as the object exists and stays in place until onDestroy;
        // messages for other plugins still arrive and are filtered in receiveMessage.
        BusService.registerMessageHandler(RefreshMessage.class, this);
    }

    public String getEmptyViewTitle() {
        return localization.getLanguage("sourceselection_emptyview_title");
    }

    /**
     * Every ${PORTAL_URL} placeholder in the localized text is replaced with the address part of
     * the customization's portal URL. That address is extracted using the protocol detected from
     * the same URL.
     */
    public String getEmptyViewDescription() {
        String emptyViewDescription =
                localization.getLanguage("sourceselection_emptyview_description");
        return StringUtil.replaceAll(emptyViewDescription,
                "${PORTAL_URL}",
                StringUtil.extractAddressFromUrl(customization.getPortalURL(),
                        StringUtil.getProtocolFromUrl(customization.getPortalURL())));
    }

    public List<Device> getDevices() {
        return devices.getDevices();
    }

    public void onDestroy() {
        BusService.unregisterMessageHandler(RefreshMessage.class, this);
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            int refreshCode = refreshMessage.getCode();
            // Only SOURCE_SUCCESS for a plugin with the same id triggers a reload; other codes, or
            // successes for other plugins, are ignored.
            if (refreshCode == RefreshMessage.SOURCE_SUCCESS &&
                    sourcePlugin.getId() == refreshMessage.getRefreshablePlugin().getId()) {
                refreshDevicesList();
                refreshServicesList();
            }
        }
    }

    private void refreshDevicesList() {
        sourceSelectionView.setDevices(getDevices());
    }

    private void refreshServicesList() {
        sourceSelectionView.setServices(getServices());
    }

    /**
     * Returns a new list that is empty when either the service list or the supported origins are
     * null. Matching uses Vector.contains on the service name, so it is exact and case sensitive.
     * Example: origins [a, b] and services named a and c give a list holding only a.
     */
    public List<Service> getServices() {

        Vector<Service> serviceList = externalServices.getAllServices();
        Vector<String> supportedOrigins = getSupportedOrigins();
        List<Service> supportedServiceList = new ArrayList<>();
        if (serviceList != null && supportedOrigins != null) {
            for (Service service: serviceList) {
                if (isServiceSupportedBySource(service, supportedOrigins)) {
                    supportedServiceList.add(service);
                }
            }
        }

        return supportedServiceList;
    }

    public Service getService(String serviceName) {
        return externalServices.getService(serviceName);
    }

    private boolean isServiceSupportedBySource(Service service, Vector<String> supportedOrigins) {
        return supportedOrigins != null && supportedOrigins.contains(service.getServiceName());
    }

    private Vector<String> getSupportedOrigins() {
        // Only a SapiSyncSource exposes supported origins; any other sync source yields null,
        // which makes getServices return an empty list.
        if (sourcePlugin.getSyncSource() instanceof SapiSyncSource) {
            SapiSyncSource sapiSyncSource = (SapiSyncSource) sourcePlugin.getSyncSource();
            return sapiSyncSource.getSupportedOrigins();
        }
        return null;
    }

    @Override
    public void onDeviceViewClick(Device selectedDevice) {
        sourceSelectionView.notifyCallerOfSelectedDevice(selectedDevice);
    }

    @Override
    public void onServiceViewClick(Service selectedService) {
        sourceSelectionView.notifyCallerOfSelectedService(selectedService);
    }

    /**
     * Tells the bus not to use a separate thread for this handler.
     */
    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
