package com.gallavio.util;

import java.lang.reflect.Type;

/**
 * Converts objects to JSON text and back.
 */
public interface JsonParser {

    String toJson(Object value);

    <T> T fromJson(String json, Type type);
}
