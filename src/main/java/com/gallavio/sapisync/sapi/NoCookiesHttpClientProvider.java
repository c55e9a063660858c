/*
 * Builds and hands out one shared provider of OkHttp clients whose requests never store or send
 * cookies, with the device interceptor added when the base class supplies one.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.interceptor.DeviceInterceptor;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class NoCookiesHttpClientProvider extends BaseHttpClientProvider {

    private static NoCookiesHttpClientProvider instance=null;

    /**
     * The first call creates the instance under the class lock; later calls return that same
     * instance and ignore their arguments.
     */
    public static HttpClientProvider getInstance(CookieManagerProvider cmp, Configuration configuration){
        if(instance==null){
            synchronized (NoCookiesHttpClientProvider.class){
                if(instance==null){
                    instance = new NoCookiesHttpClientProvider(cmp, configuration);
                }
            }
        }
        return instance;
    }

    private NoCookiesHttpClientProvider(CookieManagerProvider cmp, Configuration configuration) {
        super(configuration, cmp);
    }

    @Override
    protected OkHttpClient createHttpClient() {
        OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder();
        // NO_COOKIES drops cookies from responses and adds none to requests, replacing any jar the
        // base builder set.
        clientBuilder.cookieJar(CookieJar.NO_COOKIES);

        DeviceInterceptor deviceInterceptor = getDeviceInterceptor();
        if(deviceInterceptor != null){
            clientBuilder.addInterceptor(deviceInterceptor);
        }

        return clientBuilder.build();
    }
}
