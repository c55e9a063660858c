/*
 * Reads the error object from a SAPI response, given either as a parsed JSON object or as raw
 * bytes, and can turn it into a SapiException. The byte overloads decode UTF-8 into a JSONObject
 * and treat empty or non-JSON content as having no error. extractFromSapiResponse returns null
 * when there is no error. It falls back to the UNKNOWN code when "error" is not an object or has
 * no code.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * The "error" object of a SAPI response envelope: {"error":{"code","message","cause"}}.
 */
public class SapiResultError {

    private final String code;
    private final String message;
    private final String cause;

    public SapiResultError(String code) {
        this(code, null, null);
    }

    public SapiResultError(String code, String message) {
        this(code, message, null);
    }

    public SapiResultError(String code, String message, String cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCause() {
        return cause;
    }

    public SapiException toSapiException() {
        return new SapiException(code, message, cause);
    }

    /**
     * True when the response holds a top-level "error".
     */
    public static boolean hasError(JSONObject response) {
        return response != null && response.has("error");
    }

    /**
     * True when the bytes are a JSON object with a top-level "error". Raw content (e.g. an image)
     * is not an error.
     */
    public static boolean hasError(byte[] response) {
        return hasError(toJSONObject(response));
    }

    /**
     * Returns null when the response holds no error.
     */
    public static SapiResultError extractFromSapiResponse(JSONObject response) {
        if (!hasError(response)) {
            return null;
        }
        // optJSONObject gives null when "error" exists but is not an object, such as a string.
        // Such a response still counts as an error, with code UNKNOWN.
        JSONObject error = response.optJSONObject("error");
        if (error == null) {
            return new SapiResultError(SapiException.UNKNOWN);
        }
        String code = error.optString("code", SapiException.UNKNOWN);
        // Checking has first means an absent key gives null, not the default value that optString
        // returns.
        String message = error.has("message") ? error.optString("message") : null;
        String cause = error.has("cause") ? error.optString("cause") : null;
        return new SapiResultError(code, message, cause);
    }

    public static SapiResultError extractFromSapiResponse(byte[] response) {
        return extractFromSapiResponse(toJSONObject(response));
    }

    private static JSONObject toJSONObject(byte[] content) {
        if (content == null || content.length == 0) {
            return null;
        }
        try {
            return new JSONObject(new String(content, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "SapiResultError [code=" + code + ", message=" + message + ", cause=" + cause + "]";
    }
}
