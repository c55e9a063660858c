/*
 * Keeps string pairs in an insertion-ordered map and copies it to a SQLite table only on request:
 * add, update, put, get, contains and remove touch just the map, load replaces the map with the
 * table's rows, save replaces the table's rows with the map, and reset empties both. Every method
 * synchronizes on the store, and map changes stay in memory until save runs.
 */
package com.gallavio.platform.storage;

import android.content.Context;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.StringKeyValueStore;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string map kept in a two-column table (key, value) of the app's SQLite database. The values
 * are loaded by load() and written back by save().
 */
public class StringKeyValueSQLiteStore implements StringKeyValueStore {

    private static final String TAG_LOG = StringKeyValueSQLiteStore.class.getSimpleName();

    private static final String[] COLS_NAME = { "_key", "_value" };
    private static final int[] COLS_TYPE = { 0, 0 };

    private final SQLiteTable table;
    /**
     * Working copy of the table; LinkedHashMap keeps first-insertion order, so save writes rows
     * and keys() lists keys in that order.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public StringKeyValueSQLiteStore(Context context, String dbName, String name) {
        table = new SQLiteTable(context, dbName, name, COLS_NAME, COLS_TYPE, 0);
    }

    @Override
    public synchronized void add(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void update(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized String remove(String key) {
        return values.remove(key);
    }

    @Override
    public synchronized Enumeration<String> keys() {
        // Enumerates a copy of the keys, so callers may change the store while enumerating without
        // disturbing the map.
        return java.util.Collections.enumeration(new java.util.ArrayList<String>(values.keySet()));
    }

    @Override
    public synchronized void load() throws IOException {
        // Cleared first so keys missing from the table do not linger; if opening or querying
        // throws, the map is left empty.
        values.clear();
        table.open();
        QueryResult result = table.query();
        try {
            while (result.hasMoreElements()) {
                Tuple t = result.nextElement();
                values.put(t.getStringField(0), t.getStringFieldOrNullIfUndefined(1));
            }
        } finally {
            // In finally so the cursor and the table are closed even when reading a row throws.
            result.close();
            table.close();
        }
    }

    /**
     * Replaces the stored values with the ones in memory, in one transaction.
     */
    @Override
    public synchronized void save() throws IOException {
        table.open();
        table.beginTransaction();
        try {
            // Deleting every row before the inserts makes keys removed from the map disappear from
            // the table too.
            table.execSQL("DELETE FROM " + table.getName() + ";");
            for (Map.Entry<String, String> e : values.entrySet()) {
                Tuple t = table.createNewRow(e.getKey());
                t.setField(1, e.getValue());
                table.insert(t);
            }
            table.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Cannot save store " + table.getName(), e);
            throw new IOException("Cannot save store " + table.getName());
        } finally {
            table.endTransaction();
            table.close();
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        values.clear();
        table.open();
        table.reset();
        table.close();
    }
}
