/*
 * Told which device the user clicked in a device view.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.source.Device;

public interface DeviceViewOnClickListener {

    void onDeviceViewClick(Device device);
}
