package com.gallavio.android.source;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Access to the items of a local data store (the address book, for contacts): load, add, update
 * and delete by key. Additions and changes are collected and written by commit.
 */
public abstract class AbstractDataManager<E> {

    /**
     * The properties of the items this store supports (advertised to the server), null if not
     * declared.
     */
    public abstract Vector getSupportedProperties();

    public abstract E load(String key) throws IOException;

    /**
     * Queues the item for addition; its key is known after commit.
     */
    public abstract String add(E item) throws IOException;

    public abstract void update(String key, E item) throws IOException;

    public abstract void delete(String key) throws IOException;

    public abstract void deleteAll() throws IOException;

    public abstract boolean exists(String key);

    public abstract Enumeration getAllKeys() throws IOException;

    public abstract int getAllCount() throws IOException;

    /**
     * Writes the queued operations; returns the keys of the items added, in the order of add.
     */
    public abstract Vector commit() throws IOException;
}
