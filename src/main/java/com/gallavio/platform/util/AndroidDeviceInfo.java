package com.gallavio.platform.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.gallavio.platform.DeviceInfo;

import java.util.TimeZone;

/**
 * Android implementation of {@link DeviceInfo}.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private final Context context;

    public AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    @Override
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
