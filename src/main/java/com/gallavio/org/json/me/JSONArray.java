/*
 * Wraps an org.json array and hands out this package's types: nested org.json objects and arrays
 * come back wrapped by JSONObject.wrap, values going in are unwrapped by JSONObject.unwrap, and
 * each org.json.JSONException is rethrown as this package's checked JSONException with the same
 * message. A wrapper reads and writes its underlying array directly, so changing a nested array
 * taken from here changes the parent too.
 */
package com.gallavio.org.json.me;

import java.util.Collection;

/**
 * A JSON array: the app's JSON API over the org.json classes of the platform.
 */
public class JSONArray {

    /**
     * Package-private so JSONObject.unwrap can pull the org.json array out when this wrapper is
     * stored inside another object or array.
     */
    final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    /**
     * Parses the JSON text source.
     */
    public JSONArray(String source) throws JSONException {
        try {
            json = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        } catch (NullPointerException e) {
            // A NullPointerException from the parser, as for a null source, becomes a
            // JSONException so callers handle one exception type.
            throw new JSONException("Null JSON text");
        }
    }

    public JSONArray(Collection collection) {
        json = new org.json.JSONArray();
        if (collection != null) {
            for (Object o : collection) {
                // Each element is unwrapped so a wrapper in the collection is stored as its
                // org.json content; a null collection gives an empty array.
                json.put(JSONObject.unwrap(o));
            }
        }
    }

    /**
     * Shares the given org.json array without copying; used when a nested array is handed out.
     */
    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public boolean isNull(int index) {
        return json.isNull(index);
    }

    public Object get(int index) throws JSONException {
        try {
            // A nested object or array comes back as a wrapper; anything else, such as strings,
            // numbers or JSONObject.NULL, as org.json stored it.
            return JSONObject.wrap(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public Object opt(int index) {
        // Like get but without throwing: org.json gives null for an index with no value.
        return JSONObject.wrap(json.opt(index));
    }

    public String getString(int index) throws JSONException {
        try {
            return json.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int getInt(int index) throws JSONException {
        try {
            return json.getInt(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(int index) throws JSONException {
        try {
            return json.getLong(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean getBoolean(int index) throws JSONException {
        try {
            return json.getBoolean(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String optString(int index) {
        return json.optString(index);
    }

    public String optString(int index, String defaultValue) {
        return json.optString(index, defaultValue);
    }

    public long optLong(int index) {
        return json.optLong(index);
    }

    public int optInt(int index) {
        return json.optInt(index);
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject o = json.optJSONObject(index);
        // Null when the element is missing or not an object, otherwise a wrapper over the same
        // nested object.
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray optJSONArray(int index) {
        org.json.JSONArray a = json.optJSONArray(index);
        return a == null ? null : new JSONArray(a);
    }

    public JSONArray put(Object value) {
        // Unwrapped first, so putting a JSONObject or JSONArray wrapper adds its JSON content
        // rather than the wrapper instance.
        json.put(JSONObject.unwrap(value));
        return this;
    }

    public JSONArray put(boolean value) {
        json.put(value);
        return this;
    }

    public JSONArray put(int value) {
        json.put(value);
        return this;
    }

    public JSONArray put(long value) {
        json.put(value);
        return this;
    }

    public JSONArray put(int index, Object value) throws JSONException {
        try {
            json.put(index, JSONObject.unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
