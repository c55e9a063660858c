package com.gallavio.storage;

import java.util.List;

/**
 * Told of every change made to a table it observes.
 */
public interface TableObserver {

    void tupleInserted(Tuple tuple);

    void tupleUpdated(Tuple tuple);

    void tupleDeleted(Object key);

    void tableReset();

    void tableDropped();

    void operationsPerformed(List<Table.BulkOperation> ops);
}
