/*
 * Wraps an org.json object behind this package's API: reads and writes go straight to the
 * underlying object, nested objects and arrays are handed out through wrap as wrappers sharing the
 * same data, values coming in pass through unwrap, and each org.json.JSONException is rethrown as
 * the package's checked JSONException with its message. NULL is org.json's own null marker, so
 * isNull and the underlying object agree on it. JSONArray uses the same two static helpers, which
 * are package-private for that reason.
 */
package com.gallavio.org.json.me;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object: the app's JSON API over the org.json classes of the platform.
 */
public class JSONObject {

    /** The value of a JSON null. */
    public static final Object NULL = org.json.JSONObject.NULL;

    /**
     * Package-private so JSONArray and unwrap can reach the underlying object when this wrapper is
     * nested in another.
     */
    final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    /**
     * Parses the JSON text source.
     */
    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        } catch (NullPointerException e) {
            // A NullPointerException from parsing, as for a null source, becomes a JSONException
            // like any other parse failure.
            throw new JSONException("Null JSON text");
        }
    }

    public JSONObject(Map map) {
        json = new org.json.JSONObject(map);
    }

    JSONObject(org.json.JSONObject json) {
        // Shares the given object without copying, so changes made through either reach both.
        this.json = json;
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            // Turns org.json containers into wrappers, e.g. get on a key holding {"a":1} returns a
            // JSONObject over that same nested object; other values pass through unchanged.
            return new JSONObject((org.json.JSONObject) value);
        } else if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            // The reverse of wrap: a wrapper gives up its org.json content, so org.json stores
            // plain objects, arrays and values rather than wrapper instances.
            return ((JSONObject) value).json;
        } else if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }

    public int length() {
        return json.length();
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public Enumeration keys() {
        // Adapts the org.json key iterator to the older Enumeration interface; its elements are
        // the String keys.
        final Iterator<String> it = json.keys();
        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public Object nextElement() {
                return it.next();
            }
        };
    }

    public JSONArray names() {
        org.json.JSONArray names = json.names();
        // org.json returns null for an object with no keys, and that null is passed on rather than
        // wrapped.
        return names == null ? null : new JSONArray(names);
    }

    public Object remove(String key) {
        // Returns the removed value, wrapped if it was a nested container, or null when the key
        // was absent.
        return wrap(json.remove(key));
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            // The value is unwrapped first; org.json's own check failures, such as a NaN or
            // infinite double from put(String, double), come back as JSONException.
            json.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        // Primitives are boxed and sent through the Object put, so every put shares one unwrap and
        // exception path.
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, int value) throws JSONException {
        return put(key, Integer.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public JSONObject put(String key, double value) throws JSONException {
        return put(key, Double.valueOf(value));
    }

    /**
     * Puts the value only if both key and value are not null.
     */
    public JSONObject putOpt(String key, Object value) throws JSONException {
        if (key != null && value != null) {
            put(key, value);
        }
        return this;
    }

    public Object get(String key) throws JSONException {
        try {
            // Throws JSONException when the key is missing; a nested container comes back wrapped.
            return wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public Object opt(String key) {
        // Null for a missing key instead of an exception.
        return wrap(json.opt(key));
    }

    public String getString(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int getInt(String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(String key) throws JSONException {
        try {
            return json.getLong(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public double getDouble(String key) throws JSONException {
        try {
            return json.getDouble(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        try {
            return json.getBoolean(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String optString(String key) {
        // Without a default, org.json gives an empty string for a missing key.
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int optInt(String key) {
        return json.optInt(key);
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public long optLong(String key) {
        return json.optLong(key);
    }

    public long optLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public double optDouble(String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public JSONObject optJSONObject(String key) {
        org.json.JSONObject o = json.optJSONObject(key);
        // Null when the key is missing or its value is not an object.
        return o == null ? null : new JSONObject(o);
    }

    public JSONArray optJSONArray(String key) {
        org.json.JSONArray a = json.optJSONArray(key);
        return a == null ? null : new JSONArray(a);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public String toString(int indentFactor) throws JSONException {
        try {
            // Pretty-prints with indentFactor spaces per nesting level, e.g. 2 puts nested keys
            // two spaces deeper per level.
            return json.toString(indentFactor);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
