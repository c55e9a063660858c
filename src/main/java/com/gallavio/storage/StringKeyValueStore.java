/*
 * Declares string-to-string storage with lookup, change, removal and key enumeration, plus load,
 * save and reset, the only three members declared to throw IOException.
 */
package com.gallavio.storage;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A persistent map of strings to strings.
 */
public interface StringKeyValueStore {

    void add(String key, String value);

    void update(String key, String value);

    void put(String key, String value);

    String get(String key);

    boolean contains(String key);

    String remove(String key);

    Enumeration<String> keys();

    void load() throws IOException;

    void save() throws IOException;

    void reset() throws IOException;
}
