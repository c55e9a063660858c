package com.gallavio.sync.client;

import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A source whose local changes come from a ChangesTracker: the tracker gives the new, updated
 * and deleted keys, and learns which items are in sync again (accepted by the server or
 * received from it).
 */
public abstract class TrackableSyncSource extends BaseSyncSource {

    private static final String TAG_LOG = "TrackableSyncSource";

    protected ChangesTracker tracker;

    public TrackableSyncSource(SourceConfig config, ChangesTracker tracker) {
        super(config);
        this.tracker = tracker;
        tracker.setSyncSource(this);
    }

    public ChangesTracker getTracker() {
        return tracker;
    }

    public void beginSync(int syncMode, boolean resume) throws SyncException {
        try {
            tracker.begin(syncMode, resume);
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot compute the changes", e);
            throw new SyncException(400, "Cannot compute the changes: " + e.getMessage());
        }
        super.beginSync(syncMode, resume);
    }

    public void endSync() throws SyncException {
        super.endSync();
        try {
            tracker.end();
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot end the tracker", e);
            throw new SyncException(400, "Cannot end the tracker: " + e.getMessage());
        }
    }

    /**
     * The keys of all the items of the source.
     */
    public abstract Enumeration getAllItemsKeys() throws SyncException;

    /**
     * How many keys getAllItemsKeys gives, -1 if not known.
     */
    public int getAllItemsCount() throws SyncException {
        return -1;
    }

    protected void initAllItems() throws SyncException {
        allItems = getAllItemsKeys();
    }

    protected void initNewItems() throws SyncException {
        try {
            newItems = tracker.getNewItems();
        } catch (TrackerException e) {
            throw new SyncException(400, "Cannot read the new items: " + e.getMessage());
        }
    }

    protected void initUpdItems() throws SyncException {
        try {
            updItems = tracker.getUpdatedItems();
        } catch (TrackerException e) {
            throw new SyncException(400, "Cannot read the updated items: " + e.getMessage());
        }
    }

    protected void initDelItems() throws SyncException {
        try {
            delItems = tracker.getDeletedItems();
        } catch (TrackerException e) {
            throw new SyncException(400, "Cannot read the deleted items: " + e.getMessage());
        }
    }

    public void applyItemsStatus(Vector items) throws SyncException {
        try {
            tracker.setItemsStatus(items);
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot set the items status", e);
            throw new SyncException(400, "Cannot set the items status: " + e.getMessage());
        }
    }

    public boolean filterOutgoingItem(String key, boolean throwIfError) {
        return tracker.filterItem(key, true);
    }

    /**
     * The deletion is in sync: the tracker stops reporting the item.
     */
    public int deleteItem(String key) throws SyncException {
        return updateTracker(new SyncItem(key, getType(), 'D', null));
    }

    /**
     * Tells the tracker the item is in sync; returns 0, or 1 if the tracker failed.
     */
    protected int updateTracker(SyncItem item) {
        try {
            tracker.removeItem(item);
            return 0;
        } catch (TrackerException e) {
            Log.error(TAG_LOG, "Cannot update the tracker for item " + item.getKey(), e);
            return 1;
        }
    }
}
