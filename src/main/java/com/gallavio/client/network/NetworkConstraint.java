package com.gallavio.client.network;

/**
 * Which networks transfers may use, from the bandwidth saver status: 0 any network, 1 WiFi only,
 * 2 WiFi only for large items.
 */
public enum NetworkConstraint {
    ANY,
    WIFI_ONLY,
    WIFI_ONLY_LARGE_ITEMS;

    public static NetworkConstraint fromBandwidthSaverStatus(int status) {
        switch (status) {
            case 1:
                return WIFI_ONLY;
            case 2:
                return WIFI_ONLY_LARGE_ITEMS;
            default:
                return ANY;
        }
    }
}
