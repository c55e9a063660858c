/*
 * Implements JSON conversion by handing both directions to one Gson instance with default
 * settings. Each parser from getNewInstance gets its own Gson.
 */
package com.gallavio.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * {@link JsonParser} on Gson.
 */
public class JsonParserImpl implements JsonParser {

    private final Gson gson = new Gson();

    public static JsonParser getNewInstance() {
        return new JsonParserImpl();
    }

    @Override
    public String toJson(Object value) {
        return gson.toJson(value);
    }

    @Override
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
