/*
 * Tests JSONObject and JSONArray from this package: a nested object written to text and parsed
 * back keeps its values. The opt getters give the supplied default, or null, where a key is
 * missing or holds another type, while the get getters throw JSONException. Truncated text fails
 * to parse.
 */
package com.gallavio.org.json.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;
import java.util.Enumeration;

public class JSONObjectTest {

    @Test
    public void roundTripKeepsNestedObjectsArraysAndNumbers() throws Exception {
        JSONObject data = new JSONObject()
                .put("id", 1234567890123L)
                .put("name", "beach.jpg")
                .put("shared", true)
                .put("labels", new JSONArray(Arrays.asList("omh", "face")))
                .put("origin", new JSONObject().put("name", "facebook"));

        // The object is wrapped under data, written to text and parsed back, so every value
        // checked below comes from parsing and not from the objects that were put in.
        JSONObject parsed = new JSONObject(new JSONObject().put("data", data).toString()).getJSONObject("data");

        // 1234567890123 is beyond int range, which shows that the number is not narrowed on the
        // way through text.
        assertEquals(1234567890123L, parsed.getLong("id"));
        assertEquals("beach.jpg", parsed.getString("name"));
        assertTrue(parsed.getBoolean("shared"));
        assertEquals("face", parsed.getJSONArray("labels").getString(1));
        assertEquals("facebook", parsed.getJSONObject("origin").getString("name"));
        // origin holds a single key, so the enumeration gives name and then nothing more.
        Enumeration keys = parsed.getJSONObject("origin").keys();
        assertEquals("name", keys.nextElement());
        assertFalse(keys.hasMoreElements());
    }

    @Test
    public void optionalGettersGiveDefaultsAndRequiredGettersThrow() throws Exception {
        JSONObject o = new JSONObject("{\"error\":{\"code\":\"SEC-1002\"},\"count\":\"x\"}");

        assertEquals("SEC-1002", o.optJSONObject("error").optString("code", "unknown"));
        assertEquals("unknown", o.optString("missing", "unknown"));
        assertEquals(-1, o.optLong("missing", -1));
        // error holds an object, so asking for it as an array gives null instead of throwing.
        assertNull(o.optJSONArray("error"));
        assertFalse(o.has("data"));
        try {
            o.getString("data");
            fail("missing key must throw");
        } catch (JSONException expected) {
        }
        try {
            // count holds the string x, so getInt cannot convert it and throws.
            o.getInt("count");
            fail("non numeric value must throw");
        } catch (JSONException expected) {
        }
    }

    @Test(expected = JSONException.class)
    public void malformedTextThrows() throws Exception {
        // Neither the array nor the object is closed.
        new JSONObject("{\"data\": [1, 2");
    }
}
