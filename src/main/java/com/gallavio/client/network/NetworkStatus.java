package com.gallavio.client.network;

/**
 * The kind of connection the device has now.
 */
public enum NetworkStatus {
    DISCONNECTED,
    CONNECTED_WIFI,
    CONNECTED_3G,
    CONNECTED_ROAMING
}
