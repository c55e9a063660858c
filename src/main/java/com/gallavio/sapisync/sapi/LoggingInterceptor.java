/*
 * OkHttp interceptor that logs each call at trace level: the request's URL, connection and headers
 * before it is sent, and the response's URL, code and headers after. The request is passed on
 * unchanged, and the response is returned as received.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {

    static final String TAG_LOG = "NetworkInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        StringBuilder headersBuilder = new StringBuilder();
        headersBuilder.append(String.format("Request url: %s", request.url()));
        // For an application interceptor OkHttp gives no connection here, so this may log "null".
        headersBuilder.append(String.format("Request connection: %s", chain.connection()));
        headersBuilder.append(String.format("Request headers: %n%s", request.headers()));
        Log.trace(TAG_LOG, headersBuilder::toString);

        // Everything after this line runs only once the rest of the chain has produced a response;
        // an IOException from it propagates without the response being logged.
        Response response = chain.proceed(request);


        StringBuilder responseHeadersBuilder = new StringBuilder();
        // The response's own request is logged, which can differ from the original one after
        // redirects.
        responseHeadersBuilder.append(String.format("Response url: %s", response.request().url()));
        responseHeadersBuilder.append(String.format("Response code: %s", response.code()));
        responseHeadersBuilder.append(String.format("Response headers: %n%s", response.headers()));
        Log.trace(TAG_LOG, responseHeadersBuilder::toString);

        return response;
    }

}
