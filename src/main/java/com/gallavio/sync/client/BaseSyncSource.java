package com.gallavio.sync.client;

import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * A sync source built on the keys of its items: the subclass fills the key lists in the init
 * methods (all items for a full sync, new, updated and deleted items otherwise), gives an item's
 * content and applies the server's changes one by one (status 0 is success).
 */
public abstract class BaseSyncSource implements SyncSource {

    private static final String TAG_LOG = "BaseSyncSource";

    protected SourceConfig config;
    protected int syncMode;

    protected Enumeration allItems;
    protected Enumeration newItems;
    protected Enumeration updItems;
    protected Enumeration delItems;

    private volatile boolean cancelled = false;
    private List<String> pendingOrigins;

    public BaseSyncSource(SourceConfig config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    public String getType() {
        return config.getType();
    }

    public SourceConfig getConfig() {
        return config;
    }

    public SyncAnchor getSyncAnchor() {
        return config.getSyncAnchor();
    }

    public int getSyncMode() {
        return config.getSyncMode();
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public void setPendingOrigins(List<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
    }

    /**
     * Two-way and one-way from client (200, 202) send the changes; slow and refresh from client
     * (201, 203) send all items; refresh from server (205) first deletes all local items when
     * allowed; one-way from server (204) sends nothing.
     */
    public void beginSync(int syncMode, boolean resume) throws SyncException {
        this.syncMode = syncMode;
        cancelled = false;
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
        if (syncMode == 200 || syncMode == 202) {
            initNewItems();
            initUpdItems();
            initDelItems();
        } else if (syncMode == 201 || syncMode == 203) {
            initAllItems();
        } else if (syncMode == 205 && isDeleteAllItemsAllowed()) {
            deleteAllItems();
        }
    }

    public void endSync() throws SyncException {
        allItems = null;
        newItems = null;
        updItems = null;
        delItems = null;
    }

    public SyncItem getNextItem() throws SyncException {
        return nextItem(allItems, 'N');
    }

    public SyncItem getNextNewItem() throws SyncException {
        return nextItem(newItems, 'N');
    }

    public SyncItem getNextUpdatedItem() throws SyncException {
        return nextItem(updItems, 'U');
    }

    public SyncItem getNextDeletedItem() throws SyncException {
        while (delItems != null && delItems.hasMoreElements()) {
            String key = (String) delItems.nextElement();
            if (!filterOutgoingItem(key, false)) {
                return new SyncItem(key, getType(), 'D', null);
            }
        }
        return null;
    }

    private SyncItem nextItem(Enumeration keys, char state) throws SyncException {
        while (keys != null && keys.hasMoreElements()) {
            cancelIfNeeded();
            String key = (String) keys.nextElement();
            if (!filterOutgoingItem(key, false)) {
                return getItemContent(new SyncItem(key, getType(), state, null));
            }
        }
        return null;
    }

    /**
     * Each item gets the status of its add, update or delete; an item that fails gets 1 and the
     * others go on.
     */
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        for (int i = 0; i < items.size(); i++) {
            SyncItem item = items.elementAt(i);
            cancelIfNeeded();
            int status;
            try {
                if (item.getState() == 'N') {
                    status = addItem(item);
                } else if (item.getState() == 'U') {
                    status = updateItem(item);
                } else {
                    status = deleteItem(item.getKey());
                }
            } catch (NonBlockingSyncException e) {
                Log.error(TAG_LOG, "Cannot apply change for item " + item.getKey(), e);
                status = 1;
            }
            item.setSyncStatus(status);
        }
    }

    public void applyItemsStatus(Vector items) throws SyncException {
    }

    public boolean exchangesBinaries() {
        return false;
    }

    /**
     * True when the item must not be sent.
     */
    public boolean filterOutgoingItem(String key, boolean throwIfError) {
        return false;
    }

    public void cancel() {
        cancelled = true;
    }

    protected void cancelIfNeeded() throws SyncException {
        if (cancelled) {
            throw new SyncException(5, "Sync cancelled");
        }
    }

    protected boolean isDeleteAllItemsAllowed() {
        return true;
    }

    protected void deleteAllItems() throws SyncException {
        initAllItems();
        while (allItems != null && allItems.hasMoreElements()) {
            deleteItem((String) allItems.nextElement());
        }
        allItems = null;
    }

    protected abstract void initAllItems() throws SyncException;

    protected abstract void initNewItems() throws SyncException;

    protected abstract void initUpdItems() throws SyncException;

    protected abstract void initDelItems() throws SyncException;

    /**
     * Fills the item (key, state and type set) with its content.
     */
    protected abstract SyncItem getItemContent(SyncItem item) throws SyncException;

    /**
     * Stores a new item and gives it its local key; returns the status (0 success).
     */
    protected abstract int addItem(SyncItem item) throws SyncException;

    protected abstract int updateItem(SyncItem item) throws SyncException;

    public abstract int deleteItem(String key) throws SyncException;
}
