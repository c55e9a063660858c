package com.gallavio.platform.net;

import android.content.Context;
import android.content.res.Resources;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.HttpConnectionForbiddenWhileRoamingException;
import com.gallavio.sapisync.sapi.AuthenticatedHttpClientProvider;
import com.gallavio.sapisync.sapi.CookieManagerProvider;
import com.gallavio.sapisync.sapi.HttpClientProvider;
import com.gallavio.sapisync.sapi.NoCookiesHttpClientProvider;
import com.gallavio.sapisync.sapi.NotAuthenticatedHttpClientProvider;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.tls.OkHostnameVerifier;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class OkHttp3ConnectionAdapter implements HttpConnectionAdapter {

    private static final String TAG_LOG = "OkHttp3ConnectionAdapter";

    private SSLSocketFactory customSSLSocketFactory;
    private Call call;

    private CookieManagerProvider cookieManagerProvider;
    private final Context appContext;

    private String url;
    private String requestMethod = "GET";
    private Map<String, String> requestHeaders;

    private ResponseBody responseBody;
    private InputStream respInputStream;
    private long reponseLenght = -1;
    private Headers responseHeaders;

    private String userAgent;

    private volatile boolean cancelRequest = false;
    private boolean connectionForbidden = false;
    private HttpClientProvider httpClientProvider;
    private int responseCode;
    private String responseMessage;

    private OkHttp3ConnectionAdapter(Context context,
                                     HttpClientProvider httpClientProvider,
                                     CookieManagerProvider cookieManagerProvider) {
        this.appContext = context;
        this.httpClientProvider = httpClientProvider;
        this.cookieManagerProvider = cookieManagerProvider;
    }

    /**
     * Factory method to get a OkHttp3ConnectionAdapter instance working with SAPI,
     * i.e. with cookie management and authorized operations.
     *
     * @param context the application context
     */
    public static HttpConnectionAdapter getInstanceForSapi(Context context, Configuration configuration,
            Customization customization) {
        CredentialsProvider credentials = configuration.getCredentialsProvider();
        final CookieManagerProvider cookieManagerProvider = new CookieManagerProvider();
        final HttpClientProvider httpClientProvider = AuthenticatedHttpClientProvider.getInstance(
                credentials, cookieManagerProvider, configuration, customization, context);
        return new OkHttp3ConnectionAdapter(context, httpClientProvider, cookieManagerProvider);
    }

    /**
     * Factory method to get a OkHttp3ConnectionAdapter instance working with NOT-SAPI,
     * i.e. not authorizing requests.
     * <p>
     * Use in case of DS server, SyncML HTTP etc.
     * </p>
     *
     * @param context the application context
     */
    public static HttpConnectionAdapter getInstanceForSyncML(Context context, Configuration configuration) {
        final CookieManagerProvider cookieManagerProvider = new CookieManagerProvider();
        final HttpClientProvider httpClientProvider =
                NoCookiesHttpClientProvider.getInstance(
                        cookieManagerProvider,
                        configuration);
        return new OkHttp3ConnectionAdapter(context, httpClientProvider, cookieManagerProvider);
    }

    /**
     * Factory method to get a OkHttp3ConnectionAdapter instance working with any http request/response,
     * with cookie management.
     * <p>
     * Use in case of http connections not related to DS or SAPI
     * </p>
     *
     * @param context the application context
     */
    public static HttpConnectionAdapter getInstanceForNormalConnection(Context context, Configuration configuration) {
        final CookieManagerProvider cookieManagerProvider = new CookieManagerProvider();
        final HttpClientProvider httpClientProvider =
                NotAuthenticatedHttpClientProvider.getInstance(
                        cookieManagerProvider,
                        configuration);
        return new OkHttp3ConnectionAdapter(context, httpClientProvider, cookieManagerProvider);
    }

    public boolean toggleNetworkLogging() {
        return httpClientProvider.toggleNetworkLogging();
    }

    /**
     * Set the current user agent used to perform the request.
     * The user Agent is a string containing some information like
     * the client, OS, etc
     *
     * @param userAgent the user agent to be used for the current connection
     */
    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Resets all cookies for the session.
     */
    @Override
    public void resetCookies() {
        cookieManagerProvider.getCookieManager().getCookieStore().removeAll();
    }

    /**
     * Set of cookies contained by this connection
     *
     * @return List<HttpCookie> object
     */
    public List<HttpCookie> getCookies() {
        return cookieManagerProvider.getCookieManager().getCookieStore().getCookies();
    }

    /**
     * Opens the connection to the targetUrl passed as a parameter
     *
     * @param targetUrl the URl to connect to
     * @throws IOException if an error occurs
     */
    public void open(String targetUrl) throws IOException {
        this.url = targetUrl;
    }

    /**
     * Closes the connection
     *
     * @throws IOException if an error occurs
     */
    public void close() throws IOException {
        Log.debug(TAG_LOG, () -> "enter close");
        if (requestHeaders != null) {
            requestHeaders.clear();
            requestHeaders = null;
        }
        cancelRequest = false;
        call = null;

        if (respInputStream != null) {
            respInputStream.close();
            respInputStream = null;
        }

        if (responseBody != null) {
            responseBody.close();
            responseBody = null;
            Log.debug(TAG_LOG, () -> "responseBody.close() called");
        }
    }

    public void cancelOperation() {
        if (cancelRequest) {
            return; //request was already canceled;
        }
        cancelRequest = true;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Returns a <i>read </i> stream to read the server response from. The result may be
     * <code>null</code> if no response body was received.
     *
     * @return an RequestInput stream to read the server response
     * @throws IOException
     */
    public InputStream openInputStream() throws IOException {
        return respInputStream;
    }

    @Override
    public void execute() throws IOException {
        execute(null, 0);
    }

    @Override
    public void execute(InputStream requestInputStream, long length) throws IOException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Opening url: " + StringUtil.hideSensitiveDataInUrl(url));
            Log.debug(TAG_LOG, "Opening with method " + requestMethod);
        }

        String contentType = null;
        if (requestHeaders != null) {
            contentType = requestHeaders.get("Content-Type");
        }
        if (contentType == null) {
            contentType = "binary/octet-stream";
        }

        Request.Builder requestBuilder = null;
        if (HttpMethod.permitsRequestBody(requestMethod)) {
            requestBuilder = new Request.Builder();
            if (requestInputStream != null) {
                // Wrap the InputStream into a RequestBody that streams its content
                RequestBody requestBody = create(MediaType.parse(contentType), requestInputStream, length);
                requestBuilder.url(url).method(requestMethod, requestBody);
            } else {
                RequestBody requestBody = RequestBody.create(null, new byte[]{});
                requestBuilder.url(url).method(requestMethod, requestBody);
            }
        } else {
            requestBuilder = new Request.Builder().url(url).method(requestMethod, null);
        }
        
        performRequest(requestBuilder);
    }

    /**
     * Executes the actual request.
     *
     * @param requestBuilder the builder containing the request to perform
     * @throws IOException if an error occurs
     */
    private void performRequest(Request.Builder requestBuilder) throws IOException {

        if (cancelRequest) {
            throw new SocketException("Download cancelled by outside");
        }

        if (isConnectionForbidden()) {
            throw new HttpConnectionForbiddenWhileRoamingException();
        }

        responseHeaders = null;

        if (requestHeaders != null) {
            Iterator<String> it = requestHeaders.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = requestHeaders.get(key);
                // Content-Length is added automatically
                if (!"Content-Length".equals(key)) {
                    requestBuilder.addHeader(key, value);
                }

            }
        }

        if (StringUtil.isNotNullNorEmpty(userAgent)) {
            requestBuilder.header("User-Agent", userAgent);
        }

        try {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Executing request");
            }

            OkHttpClient client = httpClientProvider.getHttpClient();
            call = client.newCall(requestBuilder.build());
            Response response = call.execute();
            if (response != null) {
                responseHeaders = response.headers();
                responseCode = response.code();
                responseMessage = response.message();
                
                responseBody = response.body();
                if (responseBody != null) {
                    respInputStream = responseBody.byteStream();
                    reponseLenght = responseBody.contentLength();
                }
            }
        } catch (InterruptedIOException e) {
            Log.debug(TAG_LOG, () -> "Request interrupted due to InterruptedIOException: " + e.getMessage());
            throw e;
        } catch (IOException e) {
            Log.error(TAG_LOG, "IO Exception while executing request, propagating it", e);
            throw e;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Exception while executing request, wrapping it into IO exception", e);
            throw new IOException(e.toString());
        } finally {
            cancelRequest = false;
        }
    }

    /**
     * Returns a new request body that transmits the InputStream content.
     */
    private static RequestBody create(final MediaType mediaType, final InputStream inputStream, final long length) {
        return new RequestBody() {
            private int count = 0;
            
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                if (length >= 0) {
                    return length;
                }
                int available;
                try {
                    available = inputStream.available();
                } catch (IOException e) {
                    return -1;
                }
                return available;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    count++;
                    if (count > 1) {
                        Log.info(TAG_LOG, () -> "SAPI STREAM IS GOING TO BE READ MORE TIMES: " + count);
                    }
                    if (inputStream.markSupported()) {
                        inputStream.reset();
                    }
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

    /*
     * ======= SETTERS ========
     */

    /**
     * Sets the request method used to open the connection
     *
     * @param requestMethod the request method used to open the connection
     * @throws IOException if an error occurs
     */
    public void setRequestMethod(String requestMethod) throws IOException {
        this.requestMethod = requestMethod;
    }

    /**
     * Sets the request header with the passed key and value
     *
     * @param key   the request header key
     * @param value the request header value
     * @throws IOException if an error occurs
     */
    public void setRequestHeader(String key, String value) throws IOException {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<>();
        }
        requestHeaders.put(key, value);
    }


    /*
     * ======= GETTERS ========
     */

    public int getResponseCode() throws IOException {
        return responseCode;
    }

    public String getResponseMessage() throws IOException {
        return responseMessage;
    }

    /**
     * Get the length of the data sent by the server
     *
     * @return the length of the data sent by the server
     * @throws IOException if an error occurs
     */
    public long getResponseLength() throws IOException {
        return reponseLenght;
    }

    public String getResponseHeader(String key) throws IOException {
        if (responseHeaders != null) {
            return responseHeaders.get(key);
        }
        return null;
    }

    public boolean isConnectionForbidden() {
        return connectionForbidden;
    }

    public void setConnectionForbidden(boolean connectionForbidden) {
        this.connectionForbidden = connectionForbidden;
    }

    @Override
    public void execute(File requestFile, long length, String fileFormName, String contentType) throws IOException {
        if (requestFile != null) {

            Headers headers =
                    Headers.of(
                            "Content-Disposition",
                            "form-data; name=\"" + fileFormName + "\"; filename=\"" + requestFile.getName() + "\"");

            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), requestFile);
            RequestBody requestBody =
                    new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addPart(headers, fileBody)
                            .build();

            Request.Builder requestBuilder =
                    new Request.Builder()
                            .url(url)
                            .post(requestBody);

            performRequest(requestBuilder);
        }
    }

    @Override
    public void setSkipSSL(boolean skipSSL) {

        if (skipSSL && customSSLSocketFactory == null) {
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for skipping ssl");
            try {

                // No trust managers given: the platform's default ones validate certificate chains

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());

                // Create the socketfactory implementation to use, not kept: customSSLSocketFactory is the custom key store's
                final SSLSocketFactory skipSSLSocketFactory = sslContext.getSocketFactory();

                httpClientProvider.addCustomSSLSocketFactory(skipSSLSocketFactory, OkHostnameVerifier.INSTANCE);

            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to setup custom ssl socket factory");
            }
        }
    }

    @Override
    public void setUseCustomSSLCertificate(boolean useCustom) {
        if (useCustom && customSSLSocketFactory == null) {
            Log.info(TAG_LOG, "Setting up custom ssl socket factory for custom key/trust stores");
            try {
                KeyStore keyStore = prepareKeyStore("Unable to prepare key store");
                String pwKeyStore = loadFileInKeyStore(
                        R.raw.customkeystore,
                        R.string.custom_key_store_password,
                        keyStore,
                        "Unable to load key store. If you switch the custom SSL certification on, overwrite "
                                + "@raw/customkeystore with your custom key store and @string/custom_key_store_password "
                                + "with your key store's password.");

                final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, pwKeyStore.toCharArray());

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

                customSSLSocketFactory = sslContext.getSocketFactory();

                httpClientProvider.addCustomSSLSocketFactory(customSSLSocketFactory);

            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to setup custom ssl");
            }
        }
    }

    private KeyStore prepareKeyStore(String errorMessage) throws SSLException {
        try {
            return KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            Log.error(TAG_LOG, errorMessage, e);
            throw new SSLException(e);
        }
    }

    private String loadFileInKeyStore(int certifyRaw, int certifyPw, KeyStore ks, String error) throws Resources.NotFoundException, SSLException {
        InputStream keystoreStream = appContext.getResources().openRawResource(certifyRaw);
        final String pwKeyStore = appContext.getResources().getString(certifyPw);
        try {

            ks.load(keystoreStream, pwKeyStore.toCharArray());

        } catch (Exception e) {
            Log.error(TAG_LOG, error, e);
            throw new SSLException(e);
        } finally {
            try {
                keystoreStream.close();
            } catch (IOException e) {
            }
        }
        return pwKeyStore;
    }
}
