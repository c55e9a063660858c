/*
 * View listing devices and services to pick from: each setter fills one list, and each notify
 * method passes the pick on to the caller.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.services.Service;
import com.gallavio.client.source.Device;

import java.util.List;

public interface SourceSelectionView {

    void setDevices(List<Device> devices);

    void notifyCallerOfSelectedDevice(Device device);

    void setServices(List<Service> services);

    void notifyCallerOfSelectedService(Service service);
}
