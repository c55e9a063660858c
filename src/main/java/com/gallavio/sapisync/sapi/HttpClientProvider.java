package com.gallavio.sapisync.sapi;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttpClient a kind of connection (SAPI, SyncML, plain) runs on.
 */
public interface HttpClientProvider {

    OkHttpClient getHttpClient();

    /**
     * Returns true when logging was turned on, false when it was turned off.
     */
    boolean toggleNetworkLogging();

    void addCustomSSLSocketFactory(SSLSocketFactory sslSocketFactory);

    void addCustomSSLSocketFactory(SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier);
}
