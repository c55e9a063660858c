/*
 * Shared base for providers of a lazily built, cached OkHttp client. getHttpClient creates the
 * client once through the subclass's createHttpClient. That method can start from
 * getOkHttpClientBuilder, which sets one-minute timeouts, the cookie manager's cookie jar, and an
 * optional disk cache sized from total storage. Later changes, such as network logging or a custom
 * SSL socket factory, never modify the client in place; each rebuilds a copy from the current
 * client and swaps it in under clientLocker. Callers that keep a client reference keep its old
 * configuration, so getHttpClient should be called for each use.
 */
package com.gallavio.sapisync.sapi;

import android.os.StatFs;
import android.support.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.interceptor.DeviceInterceptor;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

abstract class BaseHttpClientProvider implements HttpClientProvider {

    private static final String TAG_LOG = BaseHttpClientProvider.class.getSimpleName();

    /**
     * The lock is static, so it serializes client creation and replacement across every subclass
     * and instance, even though each instance holds its own client.
     */
    private static final Object clientLocker = new Object();
    private final Configuration configuration;

    /**
     * The field is volatile so the unsynchronized first check in getHttpClient sees a fully built
     * client published by another thread.
     */
    private volatile OkHttpClient httpClient;

    private LoggingInterceptor loggingInterceptor;
    protected final CookieManagerProvider cookieManagerProvider;

    public BaseHttpClientProvider(Configuration configuration, CookieManagerProvider cookieManagerProvider) {
        this.configuration = configuration;
        this.cookieManagerProvider = cookieManagerProvider;
    }

    @Override
    public OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (clientLocker) {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            }
        }

        return httpClient;
    }

    /**
     * Returns true when logging has just been turned on. The added interceptor is kept so that the
     * same instance can later be found and removed from the rebuilt client.
     */
    @Override
    public boolean toggleNetworkLogging() {
        synchronized (clientLocker) {
            if (loggingInterceptor == null) {
                loggingInterceptor = new LoggingInterceptor();
                addInterceptor(loggingInterceptor);
                return true;
            } else {
                removeInterceptor(loggingInterceptor);
                loggingInterceptor = null;
                return false;
            }
        }
    }

    @Override
    public void addCustomSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        synchronized (clientLocker) {
            OkHttpClient newClient = getHttpClient().newBuilder()
                                                    .sslSocketFactory(sslSocketFactory)
                                                    .build();

            internalSetNewHttpClient(newClient);
        }
    }

    @Override
    public void addCustomSSLSocketFactory(SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier) {
        synchronized (clientLocker) {
            OkHttpClient newClient = getHttpClient().newBuilder()
                                                    .sslSocketFactory(sslSocketFactory)
                                                    .hostnameVerifier(hostnameVerifier)
                                                    .build();

            internalSetNewHttpClient(newClient);
        }
    }

    private void addInterceptor(Interceptor interceptor) {
        OkHttpClient newClient = getHttpClient().newBuilder()
                                                .addInterceptor(interceptor)
                                                .build();

        internalSetNewHttpClient(newClient);
    }

    /**
     * Removal relies on the builder's interceptor list being mutable and on finding the very
     * instance that was added.
     */
    private void removeInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder newBuilder = getHttpClient().newBuilder();
        newBuilder.interceptors().remove(interceptor);
        internalSetNewHttpClient(newBuilder.build());
    }

    /**
     * The size is about 2% of the filesystem's total size, clamped to between 5 and 50 MB; a path
     * StatFs rejects keeps the 5 MB default. Example: 16 GB total gives about 328 MB, clamped to
     * 50 MB, and 100 MB total gives 2 MB, raised to 5 MB.
     */
    protected long calculateDiskCacheSize(File dir) {
        long size = 5 * 1024 * 1024; // By default 5 Mb will be used.
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long total = (long) statFs.getBlockCount() * statFs.getBlockSize();
            size = total / 50; // 2% of the storage by default
        } catch (IllegalArgumentException ignored) {
        }
        // Set min 5 MB and max 50MB
        size = Math.max(Math.min(size, 50 * 1024 * 1024), 5 * 1024 * 1024);

        return size;
    }

    /**
     * Callers build the new client while holding the same lock.
     */
    private void internalSetNewHttpClient(OkHttpClient newClient) {
        synchronized (clientLocker) {
            httpClient = newClient;
        }
    }

    /**
     * If the device name cannot be encoded, the interceptor receives null for it.
     */
    protected DeviceInterceptor getDeviceInterceptor() {
        String uid = configuration.getDeviceId();
        String device = convertToB64(configuration.getDeviceInfo().getDeviceName());

        return new DeviceInterceptor(uid, device);
    }

    protected File getCacheDir() {
        return configuration.getCacheDir();
    }

    private String convertToB64(String deviceName) {
        String b64 = null;

        try {
            b64 = Base64.encodeToString(deviceName.getBytes("UTF-8"), false);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Issue while encoding in base64 string: " + deviceName);
        }
        return b64;
    }

    @NonNull
    protected OkHttpClient.Builder getOkHttpClientBuilder() {
        OkHttpClient.Builder newBuilder =
                new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .cookieJar(new JavaNetCookieJar(cookieManagerProvider.getCookieManager()));
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            newBuilder = newBuilder.cache(new Cache(cacheDir, calculateDiskCacheSize(cacheDir)));
        }
        return newBuilder;
    }

    protected abstract OkHttpClient createHttpClient();

}
