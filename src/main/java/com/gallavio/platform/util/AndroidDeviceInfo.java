/*
 * Reports device facts from the Android platform: build constants for maker, model and OS release,
 * the telephony service for the carrier, the default time zone, the account manager for an email
 * address and a boolean resource for tablet layout. Each getter reads its source again on every
 * call; nothing is cached.
 */
package com.gallavio.platform.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.gallavio.platform.DeviceInfo;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.TimeZone;

/**
 * Android implementation of {@link DeviceInfo}.
 */
public class AndroidDeviceInfo implements DeviceInfo {

    private static final String PLATFORM = "android";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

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
        // Without a telephony service the carrier is null.
        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    @Override
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getDeviceName() {
        // Example: maker "M" and model "X1" give "M X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The first Google account of the device whose name is an email address.
     */
    @Override
    public String getEmailAddress() {
        try {
            // Accounts are checked in the order the manager returns them; names that fail the
            // email check are skipped, and null results when none pass or the accounts permission
            // is missing.
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (StringUtil.isValidEmail(account.name)) {
                    return account.name;
                }
            }
        } catch (SecurityException e) {
            // without the accounts permission no address is known
        }
        return null;
    }

    @Override
    public String getGallavioPlatform() {
        return PLATFORM;
    }

    @Override
    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }
}
