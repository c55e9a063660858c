package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.ConfigurationBasedHttpConnectionFactory;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.sapisync.HttpErrorException;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.HttpConnectionFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import okhttp3.Credentials;

/**
 * The generic SAPI call: <server>/sapi/<resource>?action=<action>&<params>, with an optional JSON
 * body, answered by a JSON envelope (data, error, responsetime). With credentials the call runs on
 * the SAPI connection, whose interceptor adds the validation key, keeps the session and logs in
 * again on 401; without credentials it runs on a plain connection.
 */
public class SapiHandler {

    private static final String TAG_LOG = SapiHandler.class.getSimpleName();

    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Server time minus local time, in ms. Integer.MAX_VALUE until a server time is known.
     */
    private static long deltaTime = Integer.MAX_VALUE;

    public interface SapiQueryListener {
        void queryStarted(long bytesToSend);

        void queryProgress(long bytesSent);

        void queryEnded();
    }

    private final Configuration configuration;
    private final ServerUrlProvider serverUrlProvider;
    private final String serverAddress;
    private final CredentialsProvider credentialsProvider;
    private SapiQueryListener listener;

    public SapiHandler(Configuration configuration, CredentialsProvider credentialsProvider) {
        this.configuration = configuration;
        this.serverUrlProvider = null;
        this.serverAddress = null;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * With null credentials the calls are sent without authentication.
     */
    public SapiHandler(ServerUrlProvider serverUrlProvider, CredentialsProvider credentialsProvider) {
        this.configuration = null;
        this.serverUrlProvider = serverUrlProvider;
        this.serverAddress = null;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Calls the server at the given URL (e.g. a sync URL typed on the login screen) instead of the
     * configured one. The login request is signed with the given credentials.
     */
    public SapiHandler(String serverUrl, CredentialsProvider credentialsProvider) {
        this.configuration = null;
        this.serverUrlProvider = null;
        this.serverAddress = StringUtil.extractAddressFromUrl(serverUrl);
        this.credentialsProvider = credentialsProvider;
    }

    public static long getDeltaTime() {
        return deltaTime;
    }

    public static void updateDeltaTime(long serverMinusLocal) {
        deltaTime = serverMinusLocal;
    }

    public void setSapiRequestListener(SapiQueryListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the call and returns the parsed response envelope, or null when the body is empty.
     * queryParams are "key=value" strings appended to the URL. The Hashtable is unused.
     */
    public JSONObject query(String resource, String action, Vector<String> queryParams, Hashtable unused,
                            JSONObject body, String method) throws IOException, JSONException {
        byte[] content = body != null ? body.toString().getBytes("UTF-8") : null;
        byte[] response = execute(resource, action, queryParams, content, method);
        if (response == null || response.length == 0) {
            return null;
        }
        return new JSONObject(new String(response, "UTF-8"));
    }

    /**
     * Returns the raw response body (e.g. a picture), empty when there is none.
     */
    public byte[] query(String resource, String action, String method) throws IOException {
        return query(resource, action, null, method);
    }

    public byte[] query(String resource, String action, Vector<String> queryParams, String method) throws IOException {
        byte[] response = execute(resource, action, queryParams, null, method);
        return response != null ? response : new byte[0];
    }

    protected String getServerAddress() {
        if (serverAddress != null) {
            return serverAddress;
        }
        if (configuration != null) {
            return configuration.getBaseServerAddress();
        }
        return StringUtil.extractAddressFromUrl(serverUrlProvider.getSyncUrl());
    }

    protected String composeUrl(String resource, String action, Vector<String> queryParams) {
        StringBuilder url = new StringBuilder(getServerAddress());
        url.append("/sapi/").append(resource);
        char separator = '?';
        if (action != null) {
            url.append(separator).append("action=").append(StringUtil.encodeURLString(action));
            separator = '&';
        }
        if (queryParams != null) {
            for (String param : queryParams) {
                url.append(separator).append(param);
                separator = '&';
            }
        }
        return url.toString();
    }

    /**
     * Calls with credentials go through the SAPI connection, the others through a plain one. Both
     * get the user agent, SSL and roaming settings of the configuration.
     */
    protected HttpConnectionAdapter createConnection() {
        Controller controller = Controller.getInstance();
        HttpConnectionFactory factory = new ConfigurationBasedHttpConnectionFactory(
                controller.getConfiguration(), controller.getCustomization());
        if (credentialsProvider != null) {
            return factory.createHttpConnectionForSapi();
        } else {
            return factory.createNormalHttpConnection();
        }
    }

    private byte[] execute(String resource, String action, Vector<String> queryParams, byte[] content,
                           String method) throws IOException {
        String url = composeUrl(resource, action, queryParams);
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "SAPI " + method + " " + StringUtil.hideSensitiveDataInUrl(url));
        }

        HttpConnectionAdapter conn = createConnection();
        try {
            conn.open(url);
            conn.setRequestMethod(method);
            if (isLogin(resource, action)) {
                addLoginAuthorization(conn);
            }
            long length = content != null ? content.length : 0;
            if (listener != null) {
                listener.queryStarted(length);
            }
            if (content != null) {
                conn.setRequestHeader("Content-Type", JSON_CONTENT_TYPE);
                conn.execute(new ByteArrayInputStream(content), content.length);
            } else {
                conn.execute();
            }
            if (listener != null) {
                listener.queryProgress(length);
            }

            int code = conn.getResponseCode();
            checkResponseCode(code, url);
            return readBody(conn.openInputStream());
        } finally {
            if (listener != null) {
                listener.queryEnded();
            }
            try {
                conn.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close connection", e);
            }
        }
    }

    private boolean isLogin(String resource, String action) {
        return "login".equals(resource) && "login".equals(action);
    }

    /**
     * The SAPI interceptor signs the login with the configured credentials. A handler built with
     * its own credentials signs the login with those, and the interceptor leaves the header as it
     * is.
     */
    private void addLoginAuthorization(HttpConnectionAdapter conn) throws IOException {
        if (credentialsProvider == null) {
            return;
        }
        if (credentialsProvider.isBasicCredentials() && credentialsProvider.getBasicCredentials() != null) {
            String username = credentialsProvider.getBasicCredentials().getUsername();
            String password = credentialsProvider.getBasicCredentials().getPassword();
            if (!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(password)) {
                conn.setRequestHeader("Authorization", Credentials.basic(username, password));
            }
        } else if (credentialsProvider.isFirebaseCredentials() && credentialsProvider.getFirebaseCredentials() != null) {
            conn.setRequestHeader("Authorization", credentialsProvider.getFirebaseCredentials().getAuthHeader());
        }
    }

    /**
     * The SAPI connection already turns these codes into exceptions; the plain connection gets the
     * same mapping here.
     */
    private void checkResponseCode(int code, String url) throws IOException {
        if (code >= 200 && code < 300) {
            return;
        }
        Log.error(TAG_LOG, "SAPI error " + code + " for " + StringUtil.hideSensitiveDataInUrl(url));
        if (code == 401) {
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.UNKNOWN);
        } else if (code == 403) {
            throw new NotAuthorizedCallException(NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER);
        } else if (code == 404 || code == 501) {
            throw new NotSupportedCallException();
        } else if (code == 402) {
            throw new PaymentRequiredException();
        } else {
            throw new HttpErrorException(code);
        }
    }

    private byte[] readBody(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        return bos.toByteArray();
    }
}
