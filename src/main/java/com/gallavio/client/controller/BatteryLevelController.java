/*
 * Turns Android battery broadcasts into RxJava streams. Each subscription registers its own
 * receiver on the application context, emits the current status at once, emits again on each
 * broadcast, and unregisters when disposed. Equal values in a row are dropped, so observers see
 * the first status and then only changes.
 */
package com.gallavio.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.gallavio.util.Log;

import io.reactivex.Observable;

/**
 * Publishes the battery status (low or ok) and the battery saver status (on or off). Each
 * observer gets the current status when it subscribes and then every change, until it disposes.
 */
public class BatteryLevelController {

    private static final String TAG_LOG = "BatteryLevelController";

    /**
     * At or under this charge, in percent, the battery is low while the phone is not plugged.
     */
    private static final int LOW_BATTERY_LEVEL_PERCENT = 15;

    public enum BatteryStatus {
        OK, LOW
    }

    public enum BatterySaverStatus {
        ON, OFF
    }

    private final Context context;

    private BatteryLevelController(Context context) {
        // The application context keeps the registrations independent of the context passed in,
        // such as a single screen.
        this.context = context.getApplicationContext();
    }

    public static BatteryLevelController from(Context context) {
        return new BatteryLevelController(context);
    }

    public Observable<BatteryStatus> getBatteryStatusObserver() {
        return Observable.<BatteryStatus>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(batteryStatusOf(intent));
                }
            };
            // The battery changed broadcast is sticky: the current one comes back at once.
            Intent current = context.registerReceiver(receiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Set right after registering, so disposing the subscription unregisters this
            // subscription's own receiver; without it the receiver would stay registered.
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
            // The sticky intent returned by registration gives the first status; when there is no
            // battery broadcast yet it is null, which counts as OK.
            emitter.onNext(batteryStatusOf(current));
        }).distinctUntilChanged();
    }

    public Observable<BatterySaverStatus> getBatterySaverStatusObserver() {
        return Observable.<BatterySaverStatus>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The intent is not read, so the mode is fetched from the PowerManager on each
                    // change.
                    emitter.onNext(currentBatterySaverStatus());
                }
            };
            context.registerReceiver(receiver,
                    new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
            emitter.onNext(currentBatterySaverStatus());
        }).distinctUntilChanged();
    }

    /**
     * No battery information counts as ok.
     */
    private BatteryStatus batteryStatusOf(Intent batteryChanged) {
        if (batteryChanged == null) {
            return BatteryStatus.OK;
        }
        int level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Missing extras read as -1 and fail this test, and so does any plugged-in source, so a
        // phone on a charger is never LOW.
        if (level < 0 || scale <= 0 || plugged != 0) {
            return BatteryStatus.OK;
        }
        // The percent is truncated by integer division: level 31 of scale 200 gives 3100 / 200 =
        // 15, which is LOW; 32 of 200 gives 16, which is OK.
        BatteryStatus status = level * 100 / scale <= LOW_BATTERY_LEVEL_PERCENT
                ? BatteryStatus.LOW : BatteryStatus.OK;
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Battery level " + level + "/" + scale + ": " + status);
        }
        return status;
    }

    private BatterySaverStatus currentBatterySaverStatus() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reads as OFF.
        return powerManager != null && powerManager.isPowerSaveMode()
                ? BatterySaverStatus.ON : BatterySaverStatus.OFF;
    }
}
