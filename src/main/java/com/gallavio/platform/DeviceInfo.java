package com.gallavio.platform;

/**
 * Information about the device.
 */
public interface DeviceInfo {

    String getManufacturer();

    String getDeviceModel();

    String getOSVersion();

    String getCarrier();

    String getTimezone();
}
