/*
 * Forwards metadata change bus messages to a listener, but only for the one table and plugin it
 * was built with. Both MetadataBusMessage and MetadataMultipleOperationsBusMessage are handled the
 * same way: the message's plugin and table must be the very same instances held here. Other
 * message types are ignored. While no listener is set, matching messages are dropped.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class MetadataTableEventHandler implements BusMessageHandler  {

    private Table table;
    private RefreshablePlugin refreshablePlugin;
    private MetadataChangeListener listener;

    public MetadataTableEventHandler(Table table, RefreshablePlugin refreshablePlugin) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
    }

    /**
     * The listener can be replaced at any time. Passing null stops notifications.
     */
    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    public MetadataChangeListener getListener() {
        return listener;
    }

    /////////////////////////////////////////////////////////////////
    //
    //                  Bus message
    //
    ////////////////////////////////////////////////////////////////
    @Override
    public void receiveMessage(BusMessage msg) {
        // once a message is received, notify to the responsible object that something
        // has changed
        if (msg instanceof MetadataBusMessage) {
            MetadataBusMessage updatedMessage = (MetadataBusMessage)msg;
            RefreshablePlugin mRefreshablePlugin = updatedMessage.getRefreshablePlugin();
            Table mTable = updatedMessage.getTable();
            // The plugin and table are compared by reference (==), not equals, so an equal but
            // distinct table does not trigger the listener.
            if (mRefreshablePlugin == refreshablePlugin && mTable == table && listener != null) {
                listener.metadataChanged();
            }
        } else if (msg instanceof MetadataMultipleOperationsBusMessage) {
            MetadataMultipleOperationsBusMessage updatedMessage = (MetadataMultipleOperationsBusMessage)msg;
            RefreshablePlugin mRefreshablePlugin = updatedMessage.getRefreshablePlugin();
            Table mTable = updatedMessage.getTable();
            if (mRefreshablePlugin == refreshablePlugin && mTable == table && listener != null) {
                listener.metadataChanged();
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returning false tells the bus not to give this handler a thread of its own.
        return false;
    }
}
