package com.gallavio.client.controller;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

/**
 * A query result without rows, for the sources that hold no items of the kind asked.
 */
public class EmptyQueryResult implements QueryResult {

    public boolean hasMoreElements() {
        return false;
    }

    public Tuple nextElement() {
        return null;
    }

    public Tuple previousElement() {
        return null;
    }

    public void close() {
    }

    public int getCount() {
        return 0;
    }

    public void rewind() {
    }
}
