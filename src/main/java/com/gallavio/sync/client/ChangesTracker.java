package com.gallavio.sync.client;

import com.gallavio.sync.SyncItem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tracks the local changes of a source between two syncs. begin computes the keys of the items
 * new, updated and deleted since the last sync (for the incremental modes 200, 202 and 204); the
 * items the server accepted, or that came from the server, are then marked as synced.
 */
public interface ChangesTracker {

    void setSyncSource(TrackableSyncSource source);

    void begin(int syncMode, boolean resume) throws TrackerException;

    void end() throws TrackerException;

    /**
     * Keys of the new items; null when not tracked in this mode.
     */
    Enumeration getNewItems() throws TrackerException;

    Enumeration getUpdatedItems() throws TrackerException;

    Enumeration getDeletedItems() throws TrackerException;

    /**
     * The server's answers (ItemStatus) for the items sent: the accepted ones count as synced.
     */
    void setItemsStatus(Vector items) throws TrackerException;

    /**
     * The item (by key and state) is in sync now and is no longer a change to send.
     */
    boolean removeItem(SyncItem item) throws TrackerException;

    /**
     * True when the item must not be exchanged.
     */
    boolean filterItem(String key, boolean fromLocalClient);

    /**
     * True when there are local changes to send.
     */
    boolean hasChanges();
}
