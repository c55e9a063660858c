/*
 * Tracks the device connection as a NetworkStatus in a process-wide BehaviorSubject. init
 * registers a connectivity broadcast receiver on the application context and publishes the first
 * value. Each broadcast then publishes the status read anew from the platform. getCurrentStatus
 * falls back to a direct read, without publishing it, when nothing was published yet. asObservable
 * publishes first, so a new subscriber always gets a value at once.
 */
package com.gallavio.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Publishes the network status: at init and at every connectivity change.
 */
public class NetworkStatusObserver {

    private static final String TAG_LOG = "NetworkStatusObserver";

    private static NetworkStatusObserver instance;

    private final BehaviorSubject<NetworkStatus> subject = BehaviorSubject.create();
    private boolean initialized = false;

    public static synchronized NetworkStatusObserver getInstance() {
        if (instance == null) {
            instance = new NetworkStatusObserver();
        }
        return instance;
    }

    private NetworkStatusObserver() {
    }

    public synchronized void init(Context context) {
        // Repeated init calls return here without publishing anything, unlike the init of the
        // constraint observers, which always publishes.
        if (initialized) {
            return;
        }
        initialized = true;
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyCurrent();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notifyCurrent();
    }

    /**
     * Reads the current status from the platform and publishes it.
     */
    public void notifyCurrent() {
        NetworkStatus status = readCurrentStatus();
        Log.debug(TAG_LOG, () -> "Network status: " + status);
        subject.onNext(status);
    }

    public NetworkStatus getCurrentStatus() {
        NetworkStatus status = subject.getValue();
        return status != null ? status : readCurrentStatus();
    }

    public Observable<NetworkStatus> asObservable() {
        if (!subject.hasValue()) {
            notifyCurrent();
        }
        return subject;
    }

    /**
     * The checks run in order, and WiFi wins over roaming: a device on WiFi whose data also roams
     * reports CONNECTED_WIFI. No connection gives DISCONNECTED, roaming data gives
     * CONNECTED_ROAMING, and any other connection gives CONNECTED_3G.
     */
    private NetworkStatus readCurrentStatus() {
        com.gallavio.platform.NetworkStatus platformStatus = PlatformFactory.createNetworkStatus();
        if (!platformStatus.isConnected()) {
            return NetworkStatus.DISCONNECTED;
        }
        if (platformStatus.isWiFiConnected()) {
            return NetworkStatus.CONNECTED_WIFI;
        }
        if (platformStatus.isDataConnectionOverNetworkRoaming()) {
            return NetworkStatus.CONNECTED_ROAMING;
        }
        return NetworkStatus.CONNECTED_3G;
    }
}
