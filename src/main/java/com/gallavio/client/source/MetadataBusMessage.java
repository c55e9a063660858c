package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;

import java.io.IOException;

/**
 * A bus message about a row of a plugin's metadata (or excluded metadata) table. The action is
 * the bulk operation type: 0 inserted, 1 updated, 2 deleted.
 */
public class MetadataBusMessage extends BusMessage implements CommonBusMessage {

    private static final String TAG_LOG = MetadataBusMessage.class.getSimpleName();

    private final Table table;
    private final RefreshablePlugin refreshablePlugin;
    private final int action;
    private Tuple tuple;
    private Object key;

    /**
     * @param tuple the row (null for a delete)
     * @param key the key of the row, taken from the tuple when null
     */
    public MetadataBusMessage(Table table, RefreshablePlugin refreshablePlugin, int action,
                              Tuple tuple, Object key) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
        this.action = action;
        this.tuple = tuple;
        this.key = key;
    }

    public int getAction() {
        return action;
    }

    public Table getTable() {
        return table;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public Object getKey() {
        if (key == null && tuple != null) {
            key = tuple.getKey();
        }
        return key;
    }

    /**
     * The row; when the message carries only the key it is read from the table (null if it is
     * no longer there).
     */
    @Override
    public Tuple getTuple() {
        if (tuple == null && key != null) {
            QueryResult result = null;
            try {
                table.open();
                result = table.query(table.createQueryFilter(key));
                if (result.hasMoreElements()) {
                    tuple = result.nextElement();
                }
            } catch (IOException ioe) {
                Log.error(TAG_LOG, "Cannot retrieve tuple using key", ioe);
            } finally {
                if (result != null) {
                    result.close();
                }
                try {
                    table.close();
                } catch (IOException ioe) {
                }
            }
        }
        return tuple;
    }
}
