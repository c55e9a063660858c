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

    /**
     * The name the device is shown with on the service (manufacturer and model).
     */
    String getDeviceName();

    /**
     * An email address of the user known to the device, or null.
     */
    String getEmailAddress();

    /**
     * The client platform the service is told in the credentials.
     */
    String getGallavioPlatform();

    boolean isTablet();
}
