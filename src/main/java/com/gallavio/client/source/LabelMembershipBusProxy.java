/*
 * Turns each table observer callback into one LabelMembershipBusMessage sent through BusService,
 * so bus subscribers learn of membership changes without observing the table. Single-row callbacks
 * carry the row key, and whole-table callbacks carry a null key.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.util.List;

/**
 * Observes the labels membership table and forwards each change on the bus as a
 * LabelMembershipBusMessage.
 */
public class LabelMembershipBusProxy implements TableObserver {

    @Override
    public void tupleInserted(Tuple tuple) {
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.ADDED, tuple.getKey()));
    }

    @Override
    public void tupleUpdated(Tuple tuple) {
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.UPDATED, tuple.getKey()));
    }

    @Override
    public void tupleDeleted(Object key) {
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.DELETED, key));
    }

    @Override
    public void tableReset() {
        // A reset and a drop both become DELETED with a null key, so receivers cannot tell the two
        // apart.
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.DELETED, null));
    }

    @Override
    public void tableDropped() {
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.DELETED, null));
    }

    @Override
    public void operationsPerformed(List<Table.BulkOperation> ops) {
        // The listed operations are not forwarded; one UPDATED message with a null key stands for
        // the whole batch.
        BusService.sendMessage(new LabelMembershipBusMessage(BusMessage.Action.UPDATED, null));
    }
}
