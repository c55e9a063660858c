/*
 * Fetches the account's last-synchronization records from the server and turns them into a list of
 * desktop devices (Windows and Mac PCs). getDesktopDevices gets a fresh SapiHandler from
 * createSapiHandler and reads the "lastsynchronizations" array. It keeps only sapi-sourced records
 * of desktop type and gives any with an empty description a localized default through
 * ensureDeviceDescription. Configuration and localization are taken from the controller once, at
 * construction.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevicesHandler {

    private static final String TAG_LOG = "DevicesHandler";
    private Configuration configuration;
    private Localization localization;

    public DevicesHandler(final Controller controller) {
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
    }

    /**
     * Returns an empty list when the response has no "data" object or no "lastsynchronizations"
     * array. Any failure, JSON or runtime errors included, is logged and rethrown as an
     * IOException without the original cause, so callers never receive a partially built list.
     */
    public List<Device> getDesktopDevices() throws IOException {
        List<Device> devices = new ArrayList<Device>();
        try {
            SapiHandler handler = createSapiHandler();
            JSONObject response;
            response = handler.query("profile", "get-last-sync", null, null, null, "GET");
            JSONObject data = response.optJSONObject("data");

            if (data != null) {
                JSONArray jsonArray = data.optJSONArray("lastsynchronizations");
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    String linkStatus = jo.optString("linkstatus");
                    String syncsource = jo.optString("syncsource");
                    // Only records whose sync source is exactly "sapi" become devices; records
                    // from other sources are skipped.
                    if (linkStatus != null && syncsource != null && "sapi".equals(syncsource)) {
                        String deviceID = jo.optString("deviceid");
                        String deviceDescription = jo.optString("devicedescription");
                        Long endSync = jo.optLong("endsync");
                        Device device = new Device(deviceID, deviceDescription, endSync != null ? endSync : 0);

                        // The type comes from the Device built just above; every other device type
                        // is dropped here.
                        if (device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC) ||
                                device.getDeviceType().equals(Device.DeviceType.MAC_PC)) {
                            device = ensureDeviceDescription(device);
                            devices.add(device);
                        }
                    }
                }

            }
        } catch (Throwable e) {
            Log.error(TAG_LOG, "Failed to retrieve devices", e);
            throw new IOException("Failed to retrieve devices");
        }
        return devices;
    }

    /**
     * Mutates the given device and returns that same instance. A description that is already
     * non-empty is left untouched.
     */
    private Device ensureDeviceDescription(final Device device) {
        if (StringUtil.isNullOrEmpty(device.getDeviceDescription())) {
            String description = ""; //blank would be the fallback if no description is found
            if (device.getDeviceType().equals(Device.DeviceType.MAC_PC)) {
                description = localization.getLanguage("device_title_mac");
            } else if (device.getDeviceType().equals(Device.DeviceType.WINDOWS_PC)) {
                description = localization.getLanguage("device_title_windows_pc");
            }
            device.setDeviceDescription(description);

        }
        return device;
    }

    /**
     * @return an instance of a SAPIHandler
     */
    protected SapiHandler createSapiHandler() {
        // A new handler is built on every call with the configuration's credentials provider.
        // Subclasses can override this method to supply a different handler.
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

}
