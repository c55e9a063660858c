package com.gallavio.storage;

import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A table of the local store: rows ({@link Tuple}) with a key column, read through
 * {@link QueryFilter}s. Observers are told of every change.
 */
public abstract class Table {

    private static final String TAG_LOG = Table.class.getSimpleName();

    public static final int STRING_TYPE = 0;
    public static final int INT_TYPE = 1;

    public static final int NO_CONSTRAINT = 0;

    /**
     * One operation of a {@link #bulkOperations(Vector)} call.
     */
    public class BulkOperation {

        public static final int INSERT = 0;
        public static final int UPDATE = 1;
        public static final int DELETE = 2;

        private final int type;
        private Tuple tuple;
        private Object key;

        public BulkOperation(int type, Tuple tuple) {
            this.type = type;
            this.tuple = tuple;
            this.key = tuple != null ? tuple.getKey() : null;
        }

        public BulkOperation(int type, Object key) {
            this.type = type;
            this.key = key;
        }

        public int getType() {
            return type;
        }

        public Tuple getTuple() {
            return tuple;
        }

        public Object getKey() {
            if (tuple != null) {
                return tuple.getKey();
            }
            return key;
        }
    }

    /**
     * A row breaks a constraint of the table (a unique column, the key).
     */
    public static class ConstraintViolationException extends RuntimeException {
        public ConstraintViolationException(String message) {
            super(message);
        }
    }

    /**
     * Some operations of a bulk call failed; the others were applied.
     */
    public static class BulkOperationException extends Exception {
        private final Vector<BulkOperation> failedOperations;

        public BulkOperationException(String message, Vector<BulkOperation> failedOperations) {
            super(message);
            this.failedOperations = failedOperations;
        }

        public Vector<BulkOperation> getFailedOperations() {
            return failedOperations;
        }
    }

    protected TableSchema schema;

    private final List<TableObserver> observers = new ArrayList<TableObserver>();

    protected Table(TableSchema schema) {
        this.schema = schema;
    }

    public TableSchema getSchema() {
        return schema;
    }

    public String getName() {
        return schema.getName();
    }

    public int getArity() {
        return schema.getArity();
    }

    public String getColName(int idx) {
        return schema.getColName(idx);
    }

    public int getColType(int idx) {
        return schema.getColType(idx);
    }

    public int[] getColsConstraint() {
        return schema.getColsConstraint();
    }

    public int getKeyIdx() {
        return schema.getKeyIdx();
    }

    public int getColIndexOrThrow(String colName) {
        return schema.getColIndexOrThrow(colName);
    }

    public Tuple createNewRow() {
        return new Tuple(schema);
    }

    public Tuple createNewRow(Object key) {
        Tuple tuple = new Tuple(schema);
        tuple.setKey(key);
        return tuple;
    }

    public QueryFilter createQueryFilter() {
        return new QueryFilter();
    }

    public QueryFilter createQueryFilter(Object key) {
        return new QueryFilter(key);
    }

    public abstract void open() throws IOException;

    public abstract void close() throws IOException;

    public QueryResult query() throws IOException {
        return query(null);
    }

    public abstract QueryResult query(QueryFilter filter) throws IOException;

    /**
     * The rows of filter in the order of column orderByCol.
     */
    public abstract QueryResult query(QueryFilter filter, int orderByCol, boolean ascending) throws IOException;

    /**
     * As {@link #query(QueryFilter, int, boolean)}, with at most limit rows.
     */
    public abstract QueryResult query(QueryFilter filter, int orderByCol, boolean ascending, int limit,
                                      boolean keepOpen) throws IOException;

    public abstract QueryResult query(QueryFilter filter, boolean keepOpen) throws IOException;

    /**
     * At most limit rows of filter; with onlyKey, rows holding the key column only.
     */
    public abstract QueryResult query(QueryFilter filter, Integer limit, boolean onlyKey) throws IOException;

    /**
     * A query in SQL terms: columns, selection with its '?' arguments, tables, grouping,
     * order and limit.
     */
    public abstract QueryResult query(String[] projection, Map<String, String> projectionMap,
                                      String selection, String[] selectionArgs, String tables,
                                      String groupBy, String having, String orderBy, String limit,
                                      boolean keepOpen) throws IOException;

    public abstract boolean contains(Object key) throws IOException;

    public abstract int getSize() throws IOException;

    /**
     * Stores a new row. If the key is generated by the database, the tuple gets it.
     */
    public void insert(Tuple tuple) throws IOException {
        insert(tuple, true);
    }

    /**
     * As {@link #insert(Tuple)}; the observers are told only if notify is true.
     */
    public abstract void insert(Tuple tuple, boolean notify) throws IOException;

    /**
     * Writes the defined fields of tuple to the row with its key.
     */
    public void update(Tuple tuple) throws IOException {
        update(tuple, true);
    }

    /**
     * As {@link #update(Tuple)}; the observers are told only if notify is true.
     */
    public abstract void update(Tuple tuple, boolean notify) throws IOException;

    public abstract void delete(Object key) throws IOException;

    /**
     * Deletes the rows of filter and returns how many were deleted.
     */
    public abstract int deleteMatching(QueryFilter filter) throws IOException;

    /**
     * Removes every row.
     */
    public abstract void reset() throws IOException;

    /**
     * Runs the operations in one transaction. The inserted tuples get their generated keys.
     */
    public abstract void bulkOperations(Vector<BulkOperation> operations) throws IOException, BulkOperationException;

    public abstract void beginTransaction() throws IOException;

    public abstract void setTransactionSuccessful() throws IOException;

    public abstract void endTransaction() throws IOException;

    public void registerObserver(TableObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Registers an observer that is told of changes before the others.
     */
    public void registerPrioritizedObserver(TableObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
            observers.add(0, observer);
        }
    }

    public void unregisterObserver(TableObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    private List<TableObserver> observersCopy() {
        synchronized (observers) {
            return new ArrayList<TableObserver>(observers);
        }
    }

    protected void notifyInserted(Tuple tuple) {
        for (TableObserver o : observersCopy()) {
            try {
                o.tupleInserted(tuple);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on insert in " + getName(), e);
            }
        }
    }

    protected void notifyUpdated(Tuple tuple) {
        for (TableObserver o : observersCopy()) {
            try {
                o.tupleUpdated(tuple);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on update in " + getName(), e);
            }
        }
    }

    protected void notifyDeleted(Object key) {
        for (TableObserver o : observersCopy()) {
            try {
                o.tupleDeleted(key);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on delete in " + getName(), e);
            }
        }
    }

    protected void notifyReset() {
        for (TableObserver o : observersCopy()) {
            try {
                o.tableReset();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on reset of " + getName(), e);
            }
        }
    }

    protected void notifyDropped() {
        for (TableObserver o : observersCopy()) {
            try {
                o.tableDropped();
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on drop of " + getName(), e);
            }
        }
    }

    protected void notifyOperationsPerformed(List<BulkOperation> ops) {
        for (TableObserver o : observersCopy()) {
            try {
                o.operationsPerformed(ops);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Observer failed on bulk operations in " + getName(), e);
            }
        }
    }
}
