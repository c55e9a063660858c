/*
 * Groups the per-row metadata messages of one bulk change together with the table and plugin they
 * belong to; a reset or drop carries no messages.
 */
package com.gallavio.client.source;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a bulk operation on a plugin's metadata table, sent together.
 */
public class MetadataMultipleOperationsBusMessage extends BusMessage {

    private final Table table;
    private final RefreshablePlugin refreshablePlugin;
    private final List<MetadataBusMessage> metadataBusMessages;

    public MetadataMultipleOperationsBusMessage(Table table, RefreshablePlugin refreshablePlugin,
                                                List<MetadataBusMessage> metadataBusMessages) {
        this.table = table;
        this.refreshablePlugin = refreshablePlugin;
        // A null list becomes an empty one, so getMetadataBusMessages never returns null. An empty
        // list is how MetadataBusProxy delivers table resets and drops.
        this.metadataBusMessages = metadataBusMessages != null ? metadataBusMessages
                : new ArrayList<MetadataBusMessage>();
    }

    public Table getTable() {
        return table;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public List<MetadataBusMessage> getMetadataBusMessages() {
        return metadataBusMessages;
    }
}
