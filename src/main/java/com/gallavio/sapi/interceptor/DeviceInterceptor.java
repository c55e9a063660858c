package com.gallavio.sapi.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the server which device makes the call: the device id and the Base64 device name go in
 * request headers.
 */
public class DeviceInterceptor implements Interceptor {

    public static final String DEVICE_ID_HEADER = "x-gallavio-syncdeviceid";
    public static final String DEVICE_NAME_HEADER = "x-gallavio-devicename";

    private final String deviceId;
    private final String deviceName;

    public DeviceInterceptor(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (deviceId != null) {
            builder.header(DEVICE_ID_HEADER, deviceId);
        }
        if (deviceName != null) {
            builder.header(DEVICE_NAME_HEADER, deviceName);
        }
        return chain.proceed(builder.build());
    }
}
