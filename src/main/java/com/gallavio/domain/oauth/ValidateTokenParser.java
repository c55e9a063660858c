package com.gallavio.domain.oauth;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapi.models.credential.ValidateTokens;
import com.gallavio.sync.OAuth2Credentials;

/**
 * Turns the tokens of a credential validation into the OAuth2 credentials of the configuration,
 * so the following login sends them.
 */
public class ValidateTokenParser {

    private final ValidateTokens tokens;

    private ValidateTokenParser(ValidateTokens tokens) {
        this.tokens = tokens;
    }

    public static ValidateTokenParser from(ValidateTokens tokens) {
        return new ValidateTokenParser(tokens);
    }

    /**
     * The expiration is counted from now with the "expiresin" seconds, as for the tokens the
     * server returns in its responses.
     */
    public void saveTo(Configuration configuration) throws JSONException {
        JSONObject data = new JSONObject();
        data.putOpt("accesstoken", tokens.getAccessToken());
        data.putOpt("refreshtoken", tokens.getRefreshToken());
        data.putOpt("expiresin", tokens.getExpiresIn());
        data.putOpt("msisdn", tokens.getMsisdn());
        JSONObject json = new JSONObject();
        json.put("data", data);

        OAuth2Credentials credentials = new OAuth2Credentials(null, null,
                OAuth2Credentials.getDefaultClientType(), 0, null, 0);
        credentials.setJSON(json.toString());
        configuration.getCredentialsProvider().updatOAuth2Credentials(credentials);
    }
}
