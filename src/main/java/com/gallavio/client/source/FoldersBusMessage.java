package com.gallavio.client.source;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

/**
 * A bus message to deal with a Folder table item manipulation
 */
public class FoldersBusMessage extends BusMessage implements CommonBusMessage {

    private static final String TAG_LOG = FoldersBusMessage.class.getSimpleName();
    private Table table;
    private int action;
    private Tuple tuple;
    private Object key;

    /**
     * Creates a new FoldersBusMessage
     *
     * @param table the table containing the tuple being manipulated
     * @param action the action performed
     * @param tuple the tuple being manipulated (null for delete)
     * @param key the key of the tuple being manipulated
     */
    public FoldersBusMessage(Table table, int action, Tuple tuple, Object key) {
        this.table = table;
        this.action = action;
        this.tuple = tuple;
        this.key = key;
    }

    /**
     * Returns the action being performed
     */
    public int getAction() {
        return action;
    }

    /**
     * Returns the table containing the tuple
     *
     * @return table
     */
    public Table getTable() {
        return table;
    }

    /**
     * Included by CommonBusMessage interface
     *
     * @return key
     */
    public Object getKey() {
        // At least one of key and tuple must be non-null, or this dereferences a null tuple.
        if(key == null) {
            key = tuple.getKey();
        }
        return key;
    }

    /**
     * Included by CommonBusMessage interface
     *
     * @return tuple
     */
    public Tuple getTuple() {
        // The row is loaded only once and then cached. An I/O failure returns null and leaves the
        // tuple null, so the next call tries again.
        if(tuple == null) {
            // For delete, in the tuple we have the key only, so we extract
            // the tuple from table
            QueryResult result = null;
            try {
                table.open();
                // Needs a non-null key, since delete messages carry the key without a tuple.
                result = table.query(table.createQueryFilter(key));
                tuple = result.nextElement();
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", ioe);
            } finally {
                try {
                    table.close();
                } catch (IOException ioe) {
                }
                if (result != null) {
                    result.close();
                }
            }
        }
        return tuple;
    }
}
