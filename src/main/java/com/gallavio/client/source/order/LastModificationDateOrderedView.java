/*
 * Gives a chronological view fixed to the modification_date column in DESC order. Its public
 * constructor is the only way to build it, and it has no ascending variant.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

/**
 * The items ordered by their last modification, newest first.
 */
public class LastModificationDateOrderedView extends ChronologicalOrderedView {

    public LastModificationDateOrderedView(Table metadataTable, SourcePlugin sourcePlugin, Controller c) {
        super(metadataTable, sourcePlugin, c, new MediaOrderingCriterion("modification_date", "DESC"));
    }
}
