package com.gallavio.client.source;

import com.gallavio.storage.Tuple;

/**
 * A bus message about one row of a table: its key and the row itself.
 */
public interface CommonBusMessage {

    Object getKey();

    Tuple getTuple();
}
