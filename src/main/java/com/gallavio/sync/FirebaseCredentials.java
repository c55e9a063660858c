/*
 * Keeps Firebase auth data as a JSON string holding an id token and an optional authorization
 * field. It turns that string into a header value "firebase <base64 of the JSON>". updateTokenId
 * parses the stored JSON again and replaces only the id token, so an authorization field set
 * through from is kept.
 */
package com.gallavio.sync;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Credentials for Firebase auth
 */
public class FirebaseCredentials {

    public static final String FIREBASE_AUTH_PREFIX = "firebase";

    private static final String ID_TOKEN = "id_token";
    private static final String AUTHORIZATION_FIELD = "authorization_field";

    /**
     * Shared placeholder made by the no-argument constructor, so its inner token stays null.
     */
    public static final FirebaseCredentials NO_CREDS = new FirebaseCredentials();

    private String innerToken;

    private FirebaseCredentials() {
    }

    public static FirebaseCredentials from(@Nonnull String tokenId, @Nullable String authorizationField) {

        JSONObject jsonObject = new JSONObject();

        // A JSONException is ignored, so the returned object is built from whatever fields were
        // put before the failure.
        try {
            jsonObject.put(ID_TOKEN, tokenId);

            // When the authorization field is null, the key is left out of the JSON instead of
            // being stored.
            if (authorizationField != null) {
                jsonObject.put(AUTHORIZATION_FIELD, authorizationField);
            }
        } catch (JSONException ignored) {
        }

        return new FirebaseCredentials(jsonObject.toString());
    }

    private FirebaseCredentials(String innerToken) {
        this.innerToken = innerToken;
    }

    public void updateTokenId(String tokenId) {
        try {
            // If the stored string fails to parse, the exception is ignored and the inner token
            // stays as it was.
            JSONObject jsonObject = new JSONObject(innerToken);
            jsonObject.put(ID_TOKEN, tokenId);
            innerToken = jsonObject.toString();
        } catch (JSONException ignored) {
        }
    }

    public String getAuthHeader() {
        return FIREBASE_AUTH_PREFIX + " " + getBase64Credentials();
    }

    public String getBase64Credentials() {
        // getBytes with no argument uses the platform default charset.
        return new String(Base64.encode(innerToken.getBytes()));
    }

}
