/*
 * Holds an OAuth2 token pair with the client platform, the raw expires-in value, a locally
 * estimated expiry time, the server's last refresh date and an optional msisdn. setJSON reads a
 * server response whose fields sit under a "data" object, and getJSON writes the same nested
 * layout. getCompleteAuthorizationToken Base64-encodes that JSON into an "oauth" header value.
 * isValid compares the estimated expiry with the current clock, so the expiry has to be set,
 * either in a constructor or by setJSON, for it to be meaningful.
 */
package com.gallavio.sync;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

public class OAuth2Credentials {

    private static final String JSON_FIELD_DATA = "data";
    private static final String JSON_FIELD_OAUTH2_ACCESS_TOKEN = "accesstoken";
    private static final String JSON_FIELD_OAUTH2_REFRESH_TOKEN = "refreshtoken";
    private static final String JSON_FIELD_OAUTH2_PLATFORM= "platform";
    private static final String JSON_FIELD_OAUTH2_EXPIRES = "expiresin";
    private static final String JSON_FIELD_LAST_REFRESH_DATE = "lastrefreshdate";
    private static final String JSON_FIELD_MSISDN = "msisdn";

    private String accessToken;//access_token: the OAuth2 access token
    private String refreshToken;//refresh_token: the OAuth2 refresh token
    private String clientType;//the platform into which the client is running
    /**
     * Absolute time in epoch milliseconds. setJSON derives it as the current time plus expiresIn
     * seconds times 1000.
     */
    private long estimatedExpirationDate; //time of expiration, in milliseconds.
    /**
     * Seconds until expiry, kept as the string the server sent. setJSON parses it as a decimal
     * number.
     */
    private String expiresIn;
    private long serverLastRefreshDate = 0;
    private String msisdn = null;

    public OAuth2Credentials(String token, String refreshToken, String clientType, long expirationTime,
                             String expiresIn, long serverLastRefreshDate, String msisdn) {
        this.accessToken = token;
        this.refreshToken = refreshToken;
        this.clientType = clientType;
        this.estimatedExpirationDate = expirationTime;
        this.expiresIn = expiresIn;
        this.serverLastRefreshDate = serverLastRefreshDate;
        this.msisdn = msisdn;
    }

    /**
     * Same as the full constructor with a null msisdn, which getJSON then leaves out of the
     * output.
     */
    public OAuth2Credentials(String token, String refreshToken, String clientType, long expirationTime,
                             String expiresIn, long serverLastRefreshDate) {
        this(token, refreshToken, clientType, expirationTime, expiresIn, serverLastRefreshDate, null);
    }


    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getEstimatedExpirationDate() {
        return estimatedExpirationDate;
    }

    public void setEstimatedExpirationDate(long expirationTime) {
        this.estimatedExpirationDate = expirationTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String platform) {
        this.clientType = platform;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    /**
     * Strictly greater, so an expiry equal to the current millisecond already counts as invalid.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        boolean res = estimatedExpirationDate > now;
        return res;
    }

    /**
     * @return the server's last refresh date (timestamp) of the oauth2 token.
     */
    public long getServerLastRefreshDate() {
        return serverLastRefreshDate;
    }


    /**
     * Nothing changes when the "data" object is missing. When it is present, an empty or missing
     * access or refresh token keeps the old value through setValue. The other fields are always
     * overwritten: a missing expiry becomes "0", a missing refresh date becomes 0, and a missing
     * msisdn becomes the optString default.
     */
    public void setJSON(String oauth2JSON) throws JSONException {
        JSONObject oauth2JSONObject = new JSONObject(oauth2JSON);
        JSONObject data = oauth2JSONObject.optJSONObject(JSON_FIELD_DATA);
        if (data != null) {
            accessToken = setValue(accessToken, data.optString(JSON_FIELD_OAUTH2_ACCESS_TOKEN));
            refreshToken = setValue(refreshToken, data.optString(JSON_FIELD_OAUTH2_REFRESH_TOKEN));

            expiresIn = data.optString(JSON_FIELD_OAUTH2_EXPIRES, "0");

            serverLastRefreshDate = data.optLong(JSON_FIELD_LAST_REFRESH_DATE, 0);

            msisdn = data.optString(JSON_FIELD_MSISDN);

            // Parsed as a double and rounded. For example, "3599.6" becomes 3600, giving an expiry
            // 3,600,000 ms from now. A missing value "0" makes the expiry equal to now, so isValid
            // is false at once. A non-numeric value throws NumberFormatException here, after the
            // token fields above are already updated.
            long expiresIn = Math.round(Double.parseDouble(this.expiresIn));
            estimatedExpirationDate = System.currentTimeMillis() + expiresIn * 1000;
        }
    }

    //keep the old value when the new one is empty
    private String setValue(String oldValue, String newValue) {

        // Only the empty string keeps the old value; any other new value replaces it.
        if ("".equals(newValue)) {
            return oldValue;
        } else {
            return newValue;
        }
    }

    /**
     * Uses the same "data" wrapper and keys that setJSON reads, and also writes the platform,
     * which setJSON does not read back.
     */
    public String getJSON() throws JSONException {
        JSONObject oauth2JSONObjectData = new JSONObject();

        JSONObject oauth2JSONObject = new JSONObject();
        oauth2JSONObject.put(JSON_FIELD_OAUTH2_ACCESS_TOKEN, accessToken);
        oauth2JSONObject.put(JSON_FIELD_OAUTH2_REFRESH_TOKEN, refreshToken);
        oauth2JSONObject.put(JSON_FIELD_OAUTH2_PLATFORM, clientType);
        oauth2JSONObject.put(JSON_FIELD_OAUTH2_EXPIRES, expiresIn);
        oauth2JSONObject.put(JSON_FIELD_LAST_REFRESH_DATE, serverLastRefreshDate);
        // putOpt leaves the key out when msisdn is null.
        oauth2JSONObject.putOpt(JSON_FIELD_MSISDN, msisdn);


        oauth2JSONObjectData.put(JSON_FIELD_DATA, oauth2JSONObject);

        return oauth2JSONObjectData.toString();
    }

    public void logTokens(String logCategory) {
        // Copied into effectively final locals so the lambda can capture them; the message shows
        // the values as they were when logTokens was called.
        String logAccessToken = accessToken;
        String logRefreshToken = refreshToken;
        Long lastRefreshDate = serverLastRefreshDate;
        Log.info(logCategory, () -> {
            return String.format("Access: %s, Refresh: %s, Last Refresh Date: %s",
                    obfuscate(logAccessToken), obfuscate(logRefreshToken), lastRefreshDate);
        });
    }

    /**
     * Replaces every character at an even index with 'X', so "abcdef" becomes "XbXdXf". Null and
     * empty input get readable placeholders.
     */
    private String obfuscate(String token) {
        String res = "";
        if (token == null) {
            res = "<null>";
        } else if (token.isEmpty()) {
            res = "<empty>";
        } else {
            char[] chars = token.toCharArray();
            for (int i=0; i<token.length(); i++) {
                if (i % 2 == 0) {
                    chars[i] = 'X';
                }
            }
            res = new String(chars);
        }
        return res;
    }

    public String getCompleteAuthorizationToken() throws JSONException {
        // Header value "oauth " followed by Base64 of the getJSON output, encoded with the
        // platform default charset. It throws JSONException if getJSON does.
        String authHeader =
                "oauth" +
                        " " + new String(Base64.encode(this.getJSON().getBytes()));
        return authHeader;
    }

    public static String getDefaultClientType() {
        // Read from the device info in the controller's current configuration.
        return Controller.getInstance().getConfiguration().getDeviceInfo().getGallavioPlatform();
    }
}
