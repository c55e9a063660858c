package com.gallavio.storage;

/**
 * The rows a query returned, read one after the other. Must be closed after use.
 */
public interface QueryResult {

    boolean hasMoreElements();

    Tuple nextElement();

    Tuple previousElement();

    void close();

    int getCount();

    void rewind();
}
