/*
 * Forwards each change of one plugin's metadata table to the bus, and tags every message with the
 * table and plugin given at construction so receivers know which source changed. Inserts and
 * updates pass the row, while deletes pass only the key, which MetadataBusMessage can later
 * resolve by reading the table.
 */
package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusService;

import java.util.ArrayList;
import java.util.List;

/**
 * Observes a plugin's metadata table and forwards each change on the bus: a MetadataBusMessage
 * per row change, a MetadataMultipleOperationsBusMessage per bulk operation.
 */
public class MetadataBusProxy implements TableObserver {

    private final RefreshablePlugin refreshablePlugin;
    private final Table table;

    public MetadataBusProxy(RefreshablePlugin refreshablePlugin, Table table) {
        this.refreshablePlugin = refreshablePlugin;
        this.table = table;
    }

    @Override
    public void tupleInserted(Tuple tuple) {
        BusService.sendMessage(new MetadataBusMessage(table, refreshablePlugin, Table.BulkOperation.INSERT, tuple, null));
    }

    @Override
    public void tupleUpdated(Tuple tuple) {
        BusService.sendMessage(new MetadataBusMessage(table, refreshablePlugin, Table.BulkOperation.UPDATE, tuple, null));
    }

    @Override
    public void tupleDeleted(Object key) {
        // The row is gone after a delete, so only the key is sent; getTuple on this message looks
        // that key up in the table.
        BusService.sendMessage(new MetadataBusMessage(table, refreshablePlugin, Table.BulkOperation.DELETE, null, key));
    }

    @Override
    public void tableReset() {
        // No per-row changes are known for a reset, so it is sent as a multiple-operations message
        // with an empty list.
        BusService.sendMessage(new MetadataMultipleOperationsBusMessage(table, refreshablePlugin, null));
    }

    @Override
    public void tableDropped() {
        BusService.sendMessage(new MetadataMultipleOperationsBusMessage(table, refreshablePlugin, null));
    }

    @Override
    public void operationsPerformed(List<Table.BulkOperation> ops) {
        // Each bulk operation keeps its own type, tuple and key, so the whole batch reaches
        // receivers in one message, in the order of ops.
        List<MetadataBusMessage> messages = new ArrayList<MetadataBusMessage>();
        for (Table.BulkOperation op : ops) {
            messages.add(new MetadataBusMessage(table, refreshablePlugin, op.getType(),
                    op.getTuple(), op.getKey()));
        }
        BusService.sendMessage(new MetadataMultipleOperationsBusMessage(table, refreshablePlugin, messages));
    }
}
