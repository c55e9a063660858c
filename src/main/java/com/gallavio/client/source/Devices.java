/*
 * Keeps the list of synced devices in a local table named "devices" and reads it back as Device
 * objects. refreshDevices fetches desktop devices from a DevicesHandler on a new thread and passes
 * them to saveDevices, which replaces the table contents. getDevices and getDevice read rows back,
 * turning missing timestamps into 0. Each method opens the table and closes it in a finally block,
 * and failures are logged instead of thrown.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices container class
 */
public class Devices {

    private static final String TAG_LOG = "Devices";

    private Table table;
    private Controller controller;

    public static final String _ID = "_id";
    public static final String DEVICE_ID = "device_id";
    /**
     * The stored column name differs from the constant's name. Every read and write goes through
     * this constant, so they stay consistent.
     */
    public static final String LAST_SYNC_TIMESTAMP = "media_types";
    public static final String DEVICE_DESCRIPTION = "device_description";

    /**
     * Matched to COL_NAMES by position, so the two arrays must be reordered together.
     */
    protected static final int[] COL_TYPES = {
            1, // _id
            0, // DEVICE_ID
            0, // DEVICE_DESCRIPTION,
            1, // MEDIA_TYPES
    };

    protected static final String[] COL_NAMES = {
            _ID,
            DEVICE_ID,
            DEVICE_DESCRIPTION,
            LAST_SYNC_TIMESTAMP,
    };

    public Devices(Controller controller) {
        this.controller = controller;
        table = PlatformFactory.createTable("devices",
                COL_NAMES, COL_TYPES, 0, true);
    }

    /**
     * Returns the list of devices
     */
    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<Device>();
        QueryResult qr = null;
        try {
            table.open();
            int timestampsColId = table.getColIndexOrThrow(LAST_SYNC_TIMESTAMP);
            // Rows are ordered on the last sync column, with false as the ordering flag.
            qr = table.query(null, timestampsColId, false);
            while (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                // Undefined string fields give null id or description. An undefined timestamp is
                // stored in the Device as 0.
                String id = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(DEVICE_ID));
                String description = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(DEVICE_DESCRIPTION));
                Long timestamp = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(LAST_SYNC_TIMESTAMP));

                devices.add(new Device(id, description, timestamp != null ? timestamp : 0));
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to read devices list", e);
        } finally {
            // Close errors are swallowed so they do not replace the result or the original error,
            // and the table is closed even after a failure.
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ignored) {

                }
            }
            try {
                table.close();
            } catch (Exception ignored) {

            }
        }
        // After an IOException, this holds whatever rows were read before it, possibly none.
        return devices;
    }

    public Device getDevice(String deviceId) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            int deviceIdColId = table.getColIndexOrThrow(DEVICE_ID);
            // 6: equality comparison
            filter.addValueFilter(deviceIdColId, true, 6, deviceId);

            qr = table.query(filter);
            // Only the first matching row is used. The Device gets the requested id rather than
            // the stored one.
            if (qr.hasMoreElements()) {
                Tuple tuple = qr.nextElement();
                String description = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(DEVICE_DESCRIPTION));
                Long timestamp = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(LAST_SYNC_TIMESTAMP));

                return new Device(deviceId, description, timestamp != null ? timestamp : 0);
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to read devices list", e);
        } finally {
            if (qr != null) {
                try {
                    qr.close();
                } catch (Exception ignored) {

                }
            }
            try {
                table.close();
            } catch (Exception ignored) {

            }
        }
        // Reached both when no row matches and after an IOException, so null does not tell these
        // cases apart.
        return null;
    }

    /**
     * Fetches the desktop devices in a background thread and saves them
     */
    public void refreshDevices() {
        // Returns at once with no completion signal. A failed fetch leaves the stored list as it
        // was, since saveDevices is never reached.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DevicesHandler sapiDevicesHandler = createDevicesHandler();
                            List<Device> devices = sapiDevicesHandler.getDesktopDevices();
                            saveDevices(devices);
                        } catch (Exception e) {
                            Log.error(TAG_LOG, "Failed to refresh devices list", e);
                        }
                    }
                }
        ).start();
    }

    public void saveDevices(List<Device> devices) {
        try {
            table.open();
            // Clearing first makes the table mirror exactly the given list, so an empty list
            // empties it. If an insert throws, only the rows inserted before it remain.
            table.reset();
            for (Device device : devices) {
                Tuple tuple = table.createNewRow();
                tuple.setField(tuple.getColIndexOrThrow(DEVICE_ID), device.getDeviceId());
                tuple.setField(tuple.getColIndexOrThrow(DEVICE_DESCRIPTION), device.getDeviceDescription());
                // The primitive long timestamp is stored as is, so a 0 read back is
                // indistinguishable from a missing value.
                tuple.setField(tuple.getColIndexOrThrow(LAST_SYNC_TIMESTAMP), device.getLastSyncTimestamp());

                table.insert(tuple);
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to save devices list", e);
        } finally {
            try {
                table.close();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Overridable. refreshDevices gets its handler only through this method.
     */
    protected DevicesHandler createDevicesHandler() {
        return new DevicesHandler(controller);
    }

    /**
     * The same table instance that the methods here open and close.
     */
    public Table getTable() {
        return table;
    }
}
