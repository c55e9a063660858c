package com.gallavio.platform.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * This class implements the methods used by the client to detect the network
 * information of the current device. Here is the wrapper of ConnectivityManager.
 */
public class AndroidNetworkStatus implements NetworkStatus {

    private Context mContext;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    public AndroidNetworkStatus() {
        mContext = ((PlatformEnvironmentImpl)PlatformEnvironment.getInstance()).getAppContext();
        this.connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @return true if WiFi connection is currently used.
     */
    public boolean isWiFiConnected() {
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            return (wifiInfo.getState() == NetworkInfo.State.CONNECTED);
        }
        return false;
    }

    /**
     * @return true if mobile network connection is currently used.
     */
    public boolean isMobileConnected() {
        boolean mobileConnected = false;
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            mobileConnected = mobileInfo.getState() == NetworkInfo.State.CONNECTED;
        }

        if (!mobileConnected) {
            NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            if (wimaxInfo != null) {
                mobileConnected = wimaxInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }

        return mobileConnected;
    }
    
    /**
     * @return current type of mobile network (1 for GPRS, 2 for UMTS)
     */
    public int getMobileNetworkType() {
        int networkType = telephonyManager.getNetworkType();
        boolean isUMTS = (networkType == TelephonyManager.NETWORK_TYPE_UMTS);
                
        if (isUMTS) {
            return 2;
        } else {
            return 1;
        }
    }    

    /**
     * Returns true if the connection manager is connected
     * @return true if the active network is connected
     */
    public boolean isConnected() {

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns true if the connection manager is disconnected
     * @return true if there is no active network connected or connecting
     */
    public boolean isDisconnected() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return !activeNetworkInfo.isConnectedOrConnecting();
        }
        // If it is null, there is no active network so we
        // are disconnected
        return true;
    }

    /*
     * Check if the network is roaming or not
     */
    public boolean isNetworkRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    /*
     * This method checks if the current connection is over the network
     * roaming through a mobile connection and not over the home network
     * or a wifi connection
     */
    public boolean isDataConnectionOverNetworkRoaming() {
        // We are roaming only if we are connected through a mobile connection
        // and if the network is in roaming state.
        return isNetworkRoaming() &&
               !isWiFiConnected() &&
               isMobileConnected();
    }

    /*
     * Return the device airplane mode state (true if ON).
     */
    public boolean isRadioOff() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /*
     * Return whether data roaming is enabled in the device settings.
     */
    public boolean isDataRoamingEnable() {
         boolean isRoamingEnabled = false;
         try {
             if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                 isRoamingEnabled = Settings.Secure.getInt(mContext.getContentResolver(),
                         Settings.Secure.DATA_ROAMING) == 1;
             }else{
                 isRoamingEnabled = Settings.Global.getInt(mContext.getContentResolver(),
                         Settings.Global.DATA_ROAMING) == 1;
             }
         } catch (Settings.SettingNotFoundException e) {
             isRoamingEnabled = false;
         }
         return isRoamingEnabled;
    }

    /*
     * get carrier network name
     */
    public String getCarrierName() {
    	return telephonyManager.getNetworkOperatorName();
    }

    public String toString() {
        return String.format("Active network info: %s", connectivityManager.getActiveNetworkInfo());
    }

}
