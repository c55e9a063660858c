/*
 * Supplies one shared provider of OkHttp clients for calls made without authentication: the client
 * comes from the base builder, plus the device interceptor when one is available, and this class
 * adds no authentication interceptor of its own.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.INotAuthenticatedHttpClientProvider;
import com.gallavio.sapi.interceptor.DeviceInterceptor;

import okhttp3.OkHttpClient;

public class NotAuthenticatedHttpClientProvider extends BaseHttpClientProvider
        implements INotAuthenticatedHttpClientProvider {


    private static NotAuthenticatedHttpClientProvider instance=null;

    /**
     * Creates the single instance lazily with a check, a lock and a recheck, so concurrent first
     * calls build it once; arguments passed after that are ignored.
     */
    public static HttpClientProvider getInstance(CookieManagerProvider cmp, Configuration configuration){

        if(instance==null){
            synchronized (NotAuthenticatedHttpClientProvider.class){
                if(instance==null){
                    instance = new NotAuthenticatedHttpClientProvider(cmp, configuration);
                }
            }

        }
        return instance;
    }

    private NotAuthenticatedHttpClientProvider(CookieManagerProvider cmp, Configuration configuration) {
        super(configuration, cmp);
    }

    @Override
    protected OkHttpClient createHttpClient() {
        OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder();

        DeviceInterceptor deviceInterceptor = getDeviceInterceptor();
        // Skipped when null, which leaves the client without device handling.
        if(deviceInterceptor != null){
            clientBuilder = clientBuilder.addInterceptor(deviceInterceptor);
        }

        return clientBuilder.build();
    }
}
