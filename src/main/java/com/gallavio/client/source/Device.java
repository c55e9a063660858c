/*
 * Holds a synced device's id, display description and last sync time, and classifies the device by
 * matching its id against the DeviceType patterns. Only the description can change after
 * construction.
 */
package com.gallavio.client.source;

public class Device {

    private String deviceId;
    private String deviceDescription;
    private long lastSyncTimestamp;

    public Device(String deviceId, String deviceDescription, long lastSyncTimestamp) {
        this.deviceId = deviceId;
        this.deviceDescription = deviceDescription;
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public DeviceType getDeviceType() {
        // Checks the types in declaration order and returns the first match. For example, "mox-42"
        // matches MAC_PC, and "abc" fails both prefixes and matches UNKNOWN. deviceId must be
        // non-null because matches is called on it.
        for (DeviceType device : DeviceType.values()) {
            if (deviceId.matches(device.getRegexp())) {
                return device;
            }
        }

        // Returned when no pattern matches the whole id.
        return DeviceType.UNKNOWN;
    }

    /**
     * Returns the displayable device description
     */
    public String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * Returns the device id
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the last time the device has synced with the server
     */
    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    @Override
    public String toString() {
        return "Device{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceDescription='" + deviceDescription + '\'' +
                ", lastSyncTimestamp=" + lastSyncTimestamp +
                '}';
    }

    public enum DeviceType {

        /**
         * String.matches needs the whole string to match, so each prefix pattern ends with .* to
         * accept any suffix.
         */
        WINDOWS_PC("^fol-.*"),
        MAC_PC("^mox-.*"),
        /**
         * The negative lookahead accepts only ids not starting with either prefix, so the other
         * two patterns and this one do not overlap.
         */
        UNKNOWN("^(?!(fol-)|(mox-)).*$");

        private final String regexp;

        DeviceType(String regexp) {
            this.regexp = regexp;
        }

        protected String getRegexp() {
            return regexp;
        }
    }
}
