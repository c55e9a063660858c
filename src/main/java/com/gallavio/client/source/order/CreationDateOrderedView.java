/*
 * Builds chronological views ordered by the creation_date column in either direction. Callers go
 * through the two factories, because the constructor is private.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

/**
 * The items ordered by the date they were taken.
 */
public class CreationDateOrderedView extends ChronologicalOrderedView {

    private CreationDateOrderedView(Table metadataTable, SourcePlugin sourcePlugin, Controller c,
            String direction) {
        // The direction string goes into the criterion unchanged, and the two factories here only
        // ever pass "ASC" or "DESC".
        super(metadataTable, sourcePlugin, c, new MediaOrderingCriterion("creation_date", direction));
    }

    public static CreationDateOrderedView createDescending(Table metadataTable, SourcePlugin sourcePlugin,
            Controller c) {
        return new CreationDateOrderedView(metadataTable, sourcePlugin, c, "DESC");
    }

    public static CreationDateOrderedView createAscending(Table metadataTable, SourcePlugin sourcePlugin,
            Controller c) {
        return new CreationDateOrderedView(metadataTable, sourcePlugin, c, "ASC");
    }
}
