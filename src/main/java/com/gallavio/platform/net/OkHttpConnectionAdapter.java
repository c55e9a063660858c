/*
 * Adapts a connection-style HTTP interface onto a single OkHttp client that every instance shares,
 * so cookies, timeouts, TLS setup and network logging are process-wide. A caller sets the URL with
 * open, then the method, headers and user agent, then calls one of the execute overloads. These
 * build an OkHttp request and funnel it through performRequest, which runs the call synchronously
 * and copies the status, headers, body stream and length into fields. The getters and
 * openInputStream read those fields afterwards, and close clears the per-request state so the
 * instance can be reused. cancelOperation may be called from another thread to abort the running
 * call.
 */
package com.gallavio.platform.net;

import android.content.Context;
import android.content.res.Resources;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.HttpMethod;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * An HttpConnectionAdapter that uses {@link OkHttpClient}.
 * 
 * This implementation is deprecated.
 */
@Deprecated
public class OkHttpConnectionAdapter implements HttpConnectionAdapter {

    private static final String TAG_LOG = "OkHttpConnectionAdapter";

    /**
     * A single client for the whole process, so the SSL setters and toggleNetworkLogging affect
     * every adapter instance.
     */
    private static OkHttpClient client = new OkHttpClient();
    private static CookieManager cookieManager;
    private static SSLSocketFactory customSSLSocketFactory;
    private static Interceptor loggingInterceptor;

    static {
        // ACCEPT_ALL stores every cookie a server sends. The same store backs resetCookies and
        // getCookies on all instances.
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);

        // Each phase (connect, read, write) gets its own one-minute limit, so a slow upload or
        // download fails only if a single phase stalls that long.
        client.setConnectTimeout(1, TimeUnit.MINUTES);
        client.setReadTimeout(1, TimeUnit.MINUTES);
        client.setWriteTimeout(1, TimeUnit.MINUTES);
    }

    /**
     * Member variables
     */
    private final Context appContext;

    private String url;
    private String requestMethod = "GET";
    private String userAgent;

    private InputStream respInputStream;
    private Headers responseHeaders;
    private int responseCode;
    /**
     * Stays -1 until a response body arrives, and is -1 again whenever OkHttp cannot tell the body
     * size.
     */
    private long reponseLenght = -1;
    private String responseMessage;

    private Call call;

    /**
     * Volatile because cancelOperation is expected from a thread other than the one blocked in
     * execute.
     */
    private volatile boolean cancelRequest = false;
    private boolean connectionForbidden = false;

    /**
     * Created lazily by setRequestHeader. A put under an existing key replaces the earlier value,
     * so each header name is sent at most once from here.
     */
    private Map<String, String> requestHeaders;

    public OkHttpConnectionAdapter(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }


    /**
     * Clears the shared store, which drops the cookies of every instance, not just this one.
     */
    @Override
    public void resetCookies() {
        cookieManager.getCookieStore().removeAll();
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookieManager.getCookieStore().getCookies();
    }

    /**
     * Only records the URL; nothing touches the network until an execute overload runs.
     */
    public void open(String url) throws IOException {
        this.url = url;
    }

    /**
     * Clears the headers, the cancel flag, the call and the stream reference. Status code,
     * message, length and response headers keep their last values until the next request
     * overwrites them.
     */
    @Override
    public void close() throws IOException {
        if (requestHeaders != null)  {
            requestHeaders.clear();
            requestHeaders = null;
        }

        cancelRequest = false;
        call = null;
        respInputStream = null;
    }

    /**
     * If no call exists yet, the flag alone makes the next performRequest throw before sending
     * anything.
     */
    @Override
    public void cancelOperation() {
        // ignore if already cancelled
        if(cancelRequest) {
            return;
        }

        cancelRequest = true;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Returns the body stream of the last response, or null if none was received. The caller owns
     * reading it.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        return respInputStream;
    }

    @Override
    public void execute() throws IOException {
        execute(null, 0);
    }

    /**
     * With no stream or a negative length, the body is built as described in create.
     */
    @Override
    public void execute(InputStream is, long length) throws IOException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Opening url: " + StringUtil.hideSensitiveDataInUrl(url));
            Log.debug(TAG_LOG, "Opening with method " + requestMethod);
        }

        Request.Builder requestBuilder;

        // The Content-Type header, if the caller set one, labels the streamed body. Otherwise
        // binary/octet-stream is used.
        String contentType = requestHeaders != null? requestHeaders.get("Content-Type") : null;
        if (contentType == null) {
            contentType = "binary/octet-stream";
        }

        if (HttpMethod.permitsRequestBody(requestMethod)) {
            if (is != null) {
                RequestBody body = create(MediaType.parse(contentType), is, length);
                requestBuilder = new Request.Builder().url(url).method(requestMethod, body);
            } else {
                // A zero-length body keeps methods such as POST valid when the caller passes no
                // stream.
                RequestBody body = RequestBody.create(null, new byte[0]); //the signature of this method is weird
                requestBuilder = new Request.Builder().url(url).method(requestMethod, body);
            }

        } else {
            requestBuilder = new Request.Builder().url(url).method(requestMethod, null);
        }

        performRequest(requestBuilder);
    }

    /**
     * Shared by both execute paths. It checks the cancel and roaming flags, adds the stored
     * headers and the user agent, runs the call, and records the response fields.
     */
    private void performRequest(Request.Builder requestBuilder)
            throws IOException {
        // Both checks sit before the try block, so they throw without resetting cancelRequest. The
        // flag stays set until close.
        if (cancelRequest) {
            throw new SocketException("Download cancelled by outside");
        }
        if(isConnectionForbidden()) {
            throw new HttpConnectionForbiddenWhileRoamingException();
        }

        // Only the headers are cleared here. If the call then fails, code, message, stream and
        // length still show the previous request.
        responseHeaders = null;
        if (requestHeaders != null) {
            for (String key : requestHeaders.keySet()) {
                String keyValue = requestHeaders.get(key);

                // removes header if it's the content-length; we let OkHttp to do that for us
                if ("Content-Length".equals(key)) {
                    continue;
                }

                requestBuilder.addHeader(key, keyValue);
            }
        }

        // header() replaces any User-Agent that came from requestHeaders, so setUserAgent wins.
        if (StringUtil.isNotNullNorEmpty(userAgent)) {
            requestBuilder.header("User-Agent", userAgent);
        }

        try {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Executing request");
            }

            Request request = requestBuilder.build();
            call = client.newCall(request);
            // Blocks this thread until the response headers arrive. The body is read later through
            // respInputStream.
            Response response = call.execute();
            if (response != null) {
                responseHeaders = response.headers();
                responseCode = response.code();
                responseMessage = response.message();

                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    respInputStream = responseBody.byteStream();
                    reponseLenght = responseBody.contentLength();
                }
            }
        } catch (Exception e) {
            // Any failure, including a cancellation from cancelOperation, reaches the caller as a
            // plain IOException that carries only the original exception's text.
            Log.error(TAG_LOG, "Exception while executing request", e);
            throw new IOException(e.toString()); //to keep the contract with the caller
        } finally {
            // Reset on both success and failure, so a cancel only aborts the request that is in
            // progress or the next one.
            cancelRequest = false;
        }
    }

    /**
     * Streams the caller's InputStream as the request body, without buffering it into memory
     * first.
     */
    private static RequestBody create(final MediaType mediaType, final InputStream inputStream, final long length) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return mediaType;
            }

            @Override public long contentLength() {
                if (length >= 0) {
                    return length;

                } else {
                    try {
                        //in this case, the contentLength method will return successfully but the write will throw a SSL eof exception reporting contentLength different than the one set
                        return inputStream.available();

                    } catch (IOException e) {
                        //it's acceptable for the connection... just be aware that writing the body won't work
                        return -1;
                    }
                }
            }

            // Closing the Okio source also closes the wrapped InputStream, so the body can be
            // written only once.
            @Override public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    public void setRequestMethod(String method)
            throws IOException {
        this.requestMethod = method;
    }

    @Override
    public void setRequestHeader(String key, String value)
            throws IOException {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<String, String>();
        }

        requestHeaders.put(key, value);
    }

    public int getResponseCode() throws IOException {
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        return responseMessage;
    }

    @Override
    public long getResponseLength() throws IOException {
        return reponseLenght;
    }

    @Override
    public String getResponseHeader(String key) throws IOException {
        return responseHeaders != null? responseHeaders.get(key) : null;
    }

    @Override
    public boolean isConnectionForbidden() {
        return connectionForbidden;
    }

    @Override
    public void setConnectionForbidden(boolean connectionForbidden) {
        this.connectionForbidden = connectionForbidden;
    }

    /**
     * Sends the file as a single-part multipart/form-data POST, whatever setRequestMethod chose,
     * but still with the stored headers and user agent. When file is null, no request is made and
     * the previous response fields stay.
     */
    @Override
    public void execute(File file, long maxFileSize, String fileFieldName, String contentType) throws IOException {
        if (file != null) {
            // For example, fileFieldName "upload" and a file named a.jpg give: form-data;
            // name="upload"; filename="a.jpg".
            Headers headers = Headers.of("Content-Disposition", "form-data; name=\"" + fileFieldName + "\"; filename=\"" + file.getName() + "\"");
            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);

            RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM).addPart(headers, fileBody).build();
            performRequest(new Request.Builder().url(url).post(requestBody));
        }
    }

    /**
     * Only acts when skipSsl is true. It installs a TLS socket factory built with null key and
     * trust managers, so the platform defaults apply, and OkHttp's standard hostname verifier.
     */
    @Override
    public void setSkipSSL(boolean skipSsl) {
        // This method never assigns customSSLSocketFactory, so it runs again on each true call
        // until setUseCustomSSLCertificate has succeeded.
        if (skipSsl && customSSLSocketFactory == null) {
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for skipping ssl");
            try {
                // No trust managers given: the platform's default ones validate certificate chains
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());

                // Create an ssl socket factory with the default trust managers, not kept: customSSLSocketFactory is the custom key store's
                final SSLSocketFactory skipSSLSocketFactory = sslContext.getSocketFactory();
                client.setSslSocketFactory(skipSSLSocketFactory);

                client.setHostnameVerifier(OkHostnameVerifier.INSTANCE);

            } catch (Exception e) {
                // On failure the client keeps whatever socket factory and verifier it had before.
                Log.error(TAG_LOG, "Failed to setup custom ssl socket factory");
            }
        }
    }

    @Override
    public void setUseCustomSSLCertificate(boolean useCustomSsl) {
        // Runs only until the first success. Afterwards both true and false are ignored, and the
        // custom factory stays on the shared client.
        if (useCustomSsl && customSSLSocketFactory == null) {
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for custom key/trust stores");
            try {
                //prepare key store
                KeyStore keyStore = prepareKeyStore("Unable to prepare key store");
                //load the custom key store
                final String stringKeyStorePassword = loadFileInKeyStore(R.raw.customkeystore, R.string.custom_key_store_password, keyStore,
                        "Unable to load key store. If you switch the custom SSL certification on, overwrite @raw/customkeystore with your custom key store and @string/custom_key_store_password with your key store's password.");

                // The key manager unlocks keys with the same password used to open the store, so
                // both must match.
                final KeyManagerFactory keyMngFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyMngFactory.init(keyStore, stringKeyStorePassword.toCharArray());

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Passing key managers lets the client present a certificate from the custom
                // store. Null trust managers leave server validation to the platform defaults.
                sslContext.init(keyMngFactory.getKeyManagers(), null, new SecureRandom());

                // Create an ssl socket factory with our key managers
                customSSLSocketFactory = sslContext.getSocketFactory();
                client.setSslSocketFactory(customSSLSocketFactory);

            } catch (Exception e) {
                // customSSLSocketFactory stays null on failure, so a later call tries the whole
                // setup again.
                Log.error(TAG_LOG, "Failed to setup custom ssl");
            }
        }
    }

    /**
     * Wraps KeyStoreException in SSLException so the caller only has to handle one type.
     */
    private KeyStore prepareKeyStore(String error) throws SSLException {
        try {
            return KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.error(TAG_LOG, error, e);
            throw new SSLException(e);
        }
    }

    /**
     * Opens the raw resource and loads it with the password from the string resource. It returns
     * that password so the caller can reuse it for the key manager.
     */
    private String loadFileInKeyStore(int rawId, int stringPwdId, KeyStore keyStore, String error) throws Resources.NotFoundException, SSLException {
        final InputStream keyStoreStream = appContext.getResources().openRawResource(rawId);
        final String stringKeyStorePassword = appContext.getResources().getString(stringPwdId);
        try {
            keyStore.load(keyStoreStream, stringKeyStorePassword.toCharArray());
        } catch (Exception e) {
            Log.error(TAG_LOG, error, e);
            throw new SSLException(e);
        } finally {
            // The stream is closed whether loading worked or not. An error on close is ignored.
            try {
                keyStoreStream.close();
            } catch (IOException e) {
            }
        }
        return stringKeyStorePassword;
    }

    /**
     * Registered as a network interceptor, so chain.connection() refers to the live connection. It
     * runs once for each request actually sent, including each redirect hop.
     */
    static class LoggingInterceptor implements Interceptor {
        static final String TAG_LOG = "NetworkInterceptor";
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, String.format("Request url: %s", request.url()));
                Log.trace(TAG_LOG, String.format("Request connection: %s", chain.connection()));
                Log.trace(TAG_LOG, String.format("Request headers: %n%s", request.headers()));
            }

            // Passes the request on unchanged and returns the response untouched. The interceptor
            // only logs.
            Response response = chain.proceed(request);

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, String.format("Response url: %s", response.request().url()));
                Log.trace(TAG_LOG, String.format("Response headers: %n%s", response.headers()));
            }

            return response;
        }
    }

    /**
     * Adds the interceptor when none is installed and removes it otherwise, then returns the new
     * state. The first call returns true, the second false, the third true again.
     */
    public static boolean toggleNetworkLogging() {
        if (loggingInterceptor == null) {
            loggingInterceptor = new LoggingInterceptor();
            client.networkInterceptors().add(loggingInterceptor);
            return true;

        } else {
            client.networkInterceptors().remove(loggingInterceptor);
            loggingInterceptor = null;
            return false;
        }
    }
}
