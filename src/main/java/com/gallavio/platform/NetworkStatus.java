/*
 * Declares queries on the device's connectivity: Wi-Fi and mobile links, mobile network type,
 * roaming and data roaming state, radio state and carrier name.
 */
package com.gallavio.platform;

/**
 * The state of the device's network connections.
 */
public interface NetworkStatus {

    boolean isWiFiConnected();

    boolean isMobileConnected();

    int getMobileNetworkType();

    boolean isConnected();

    boolean isDisconnected();

    boolean isNetworkRoaming();

    boolean isDataConnectionOverNetworkRoaming();

    boolean isRadioOff();

    boolean isDataRoamingEnable();

    String getCarrierName();
}
