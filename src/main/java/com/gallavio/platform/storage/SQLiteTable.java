/*
 * Keeps a SQLTable in the app's Android SQLite database. Queries become SQLiteDatabase or
 * SQLiteQueryBuilder calls whose cursors are wrapped in CursorQueryResult, with a schema worked
 * out from the cursor. Inserts, updates and deletes go through ContentValues matched on the
 * schema's key column and are followed by SQLTable's listener notifications. Most operations start
 * with open, which creates the table at most once per process and database path; a static set
 * shared by all instances tracks this, and execSQL clears a table's entry after a DROP TABLE. The
 * database is fetched from DatabaseHelper for every statement and is never closed here.
 */
package com.gallavio.platform.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.TableSchema;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A table stored in the app's SQLite database. All the tables share the database named by the
 * platform environment; each is created there on its first open.
 */
public class SQLiteTable extends SQLTable {

    private static final String TAG_LOG = SQLiteTable.class.getSimpleName();

    /** Tables already created in this process, as "db/table". */
    private static final Set<String> createdTables = new HashSet<String>();

    /**
     * Shared by all instances and read only in the constructor, so setDBPath affects tables built
     * after it. With "/data/x" set, a dbName of "app.db" becomes "/data/x/app.db".
     */
    private static String dbPath = null;

    private final Context context;
    /**
     * Holds the full database path joined in the constructor; it names the DatabaseHelper to ask
     * and prefixes each entry in createdTables.
     */
    private final String dbName;

    /**
     * Column names are made up from the number of types: three types give "_key", "value1",
     * "value2".
     */
    public SQLiteTable(Context context, String dbName, String name, int[] colsType, int keyIdx) {
        this(context, dbName, name, defaultColNames(colsType.length), colsType, keyIdx);
    }

    public SQLiteTable(Context context, String dbName, String name, String[] colsName, int[] colsType,
                       int keyIdx) {
        this(context, dbName, name, colsName, colsType, keyIdx, false);
    }

    public SQLiteTable(Context context, String dbName, String name, String[] colsName, int[] colsType,
                       int keyIdx, boolean autoincrement) {
        // Every column gets constraint 0.
        this(context, dbName, name, colsName, colsType, new int[colsName.length], keyIdx, autoincrement);
    }

    public SQLiteTable(Context context, String dbName, String name, String[] colsName, int[] colsType,
                       int[] colsConstraint, int keyIdx, boolean autoincrement) {
        // A null constraint array is replaced by zeros, so the schema has one constraint for each
        // column name.
        super(new TableSchema(name, colsName, colsType,
                colsConstraint != null ? colsConstraint : new int[colsName.length], keyIdx, autoincrement));
        this.context = context;
        this.dbName = dbPath != null ? dbPath + "/" + dbName : dbName;
    }

    /**
     * Puts the database in this directory instead of the app's default one.
     */
    public static void setDBPath(String path) {
        dbPath = path;
    }

    private static String[] defaultColNames(int n) {
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = i == 0 ? "_key" : "value" + i;
        }
        return names;
    }

    /**
     * Asks DatabaseHelper for this database's helper on every call instead of keeping a handle,
     * then takes its writable database.
     */
    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(context, dbName).getWritableDatabase();
    }

    @Override
    public void open() throws IOException {
        try {
            SQLiteDatabase db = getDatabase();
            // Entry for the created set, e.g. "app.db/photos". The database path is part of it, so
            // the same table name in two databases is created in each.
            String id = dbName + "/" + getName();
            // Check and add happen under one lock, so two threads cannot both run the creation. If
            // createTableIfNeeded throws, the id is never added and the next open tries again.
            synchronized (createdTables) {
                if (!createdTables.contains(id)) {
                    DatabaseHelper.getInstance(context, dbName).createTableIfNeeded(db, getName(), this);
                    createdTables.add(id);
                }
            }
        } catch (SQLException e) {
            // Only the SQLException's message is carried into the IOException.
            throw new IOException("Cannot open table " + getName() + ": " + e.getMessage());
        }
    }

    /**
     * The database stays open for the other tables and for the results still being read.
     */
    @Override
    public void close() {
    }

    private String keyName() {
        return schema.getColName(schema.getKeyIdx());
    }

    private String[] allColumns() {
        return schema.getColsName().clone();
    }

    /**
     * Builds and runs one query from a filter. The filter writes its WHERE text and fills args
     * with its placeholder values, and an extra raw condition is ANDed on in parentheses; an
     * explicit orderBy beats the filter's. Example: filter selection "a = ?" plus extra "b > 3 OR
     * c = 1" gives "a = ? AND (b > 3 OR c = 1)".
     */
    private QueryResult runQuery(QueryFilter filter, String extraSelection, String orderBy, String limit,
                                 boolean onlyKey) throws IOException {
        open();
        List<String> args = new ArrayList<String>();
        String selection = filter != null ? filter.buildSelection(schema, args) : null;
        if (extraSelection != null) {
            selection = selection == null ? extraSelection : selection + " AND (" + extraSelection + ")";
        }
        String[] columns;
        // Columns are chosen in this order: only the key when onlyKey is set, else the filter's
        // SQL columns if it has any, else every schema column.
        if (onlyKey) {
            columns = new String[] { keyName() };
        } else if (filter != null && filter.getSqlColumns() != null) {
            columns = filter.getSqlColumns();
        } else {
            columns = allColumns();
        }
        String groupBy = filter != null ? filter.getGroupByColumn() : null;
        String having = filter != null ? filter.getHaving() : null;
        if (orderBy == null && filter != null) {
            orderBy = filter.getOrderBy();
        }
        try {
            Cursor c = getDatabase().query(false, getName(), columns, selection,
                    args.toArray(new String[args.size()]), groupBy, having, orderBy, limit);
            // The cursor stays open inside the result; the caller must close the result, as
            // deleteMatching does.
            return new CursorQueryResult(c, schemaOf(c, filter));
        } catch (SQLException e) {
            throw new IOException("Query on " + getName() + " failed: " + e.getMessage());
        }
    }

    /**
     * The schema of the rows of a cursor: the columns of this table keep their types, the
     * others (aliases, counts, columns of joined tables) take the type of their first value.
     */
    private TableSchema schemaOf(Cursor c, QueryFilter filter) {
        String[] names = c.getColumnNames();
        int[] types = new int[names.length];
        int keyIdx = 0;
        boolean peeked = false;
        for (int i = 0; i < names.length; i++) {
            int idx = schema.getColIndex(names[i]);
            String source = names[i];
            // A name missing from the schema is looked up in the filter's projection map, and the
            // expression before " AS " is tried as a schema column. With the map entry n ->
            // "item_name AS n", column n takes the type of item_name.
            if (idx == -1 && filter != null && filter.getProjectionMap() != null) {
                String expr = filter.getProjectionMap().get(names[i]);
                if (expr != null) {
                    int as = expr.toUpperCase().indexOf(" AS ");
                    source = as == -1 ? expr.trim() : expr.substring(0, as).trim();
                    idx = schema.getColIndex(source);
                }
            }
            if (idx != -1) {
                types[i] = schema.getColType(idx);
            } else {
                if (!peeked) {
                    peeked = c.moveToFirst();
                }
                // The first row is read at most once for all unknown columns. On an empty cursor
                // peeked stays false, so every unknown column falls back to STRING_TYPE.
                types[i] = peeked && c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? INT_TYPE : STRING_TYPE;
            }
            // The key is the column named like the table's key, either directly or through its
            // source expression. The last match wins, and index 0 is used when nothing matches.
            if (names[i].equalsIgnoreCase(keyName()) || source.equalsIgnoreCase(keyName())) {
                keyIdx = i;
            }
        }
        if (peeked) {
            // Rewinds to before the first row, undoing the peek, so the reader of the result
            // starts at row one.
            c.moveToPosition(-1);
        }
        // Constraints are all zero and autoincrement false, because this schema only describes
        // result rows.
        return new TableSchema(getName(), names, types, new int[names.length], keyIdx, false);
    }

    @Override
    public QueryResult query(QueryFilter filter) throws IOException {
        return runQuery(filter, null, null, null, false);
    }

    @Override
    public QueryResult query(QueryFilter filter, boolean keepOpen) throws IOException {
        // keepOpen is not passed on, so this behaves like query(filter).
        return runQuery(filter, null, null, null, false);
    }

    @Override
    public QueryResult query(QueryFilter filter, int orderByCol, boolean ascending) throws IOException {
        // Column 2 named "date" with ascending false gives "date DESC".
        return runQuery(filter, null, orderClause(orderByCol, ascending), null, false);
    }

    @Override
    public QueryResult query(QueryFilter filter, int orderByCol, boolean ascending, int limit,
                             boolean keepOpen) throws IOException {
        // The limit becomes the text of the LIMIT clause, e.g. 20 gives "20".
        return runQuery(filter, null, orderClause(orderByCol, ascending), String.valueOf(limit), false);
    }

    @Override
    public QueryResult query(QueryFilter filter, Integer limit, boolean onlyKey) throws IOException {
        // A null limit means no LIMIT; onlyKey narrows the columns to the key alone.
        return runQuery(filter, null, null, limit != null ? limit.toString() : null, onlyKey);
    }

    @Override
    public QueryResult queryWithRawSelection(QueryFilter filter, String rawSelection) throws IOException {
        return runQuery(filter, rawSelection, null, null, false);
    }

    @Override
    public QueryResult query(String[] projection, Map<String, String> projectionMap, String selection,
                             String[] selectionArgs, String tables, String groupBy, String having,
                             String orderBy, String limit, boolean keepOpen) throws IOException {
        // The projection map goes into a fresh QueryFilter only so that schemaOf can resolve
        // aliased columns back to their source types.
        Cursor c = rawQuery(projection, projectionMap, selection, selectionArgs, tables, groupBy, having,
                orderBy, limit, keepOpen);
        QueryFilter filter = new QueryFilter();
        filter.setProjectionMap(projectionMap);
        return new CursorQueryResult(c, schemaOf(c, filter));
    }

    /**
     * A query in SQL terms on this table (tables null) or on a join of tables.
     */
    public Cursor rawQuery(String[] projection, Map<String, String> projectionMap, String selection,
                           String[] selectionArgs, String tables, String groupBy, String having,
                           String orderBy, String limit, boolean keepOpen) throws IOException {
        open();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // With tables null the query runs on this table; any other value is used as the FROM text,
        // such as a join.
        qb.setTables(tables != null ? tables : getName());
        if (projectionMap != null) {
            qb.setProjectionMap(projectionMap);
        }
        try {
            return qb.query(getDatabase(), projection, selection, selectionArgs, groupBy, having,
                    orderBy, limit);
        } catch (SQLException e) {
            throw new IOException("Query on " + getName() + " failed: " + e.getMessage());
        }
    }

    private String orderClause(int col, boolean ascending) {
        return schema.getColName(col) + (ascending ? " ASC" : " DESC");
    }

    /**
     * The number of rows that match the SQL condition.
     */
    public int getCountOfField(String condition) throws IOException {
        open();
        // condition is raw WHERE text with no arguments bound, and null counts every row. The long
        // count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), getName(), condition);
    }

    @Override
    public boolean contains(Object key) throws IOException {
        open();
        // The key is bound as text via String.valueOf, e.g. Long 42 becomes "42". SQLite's
        // comparison rules let that match a number stored in a column with integer affinity.
        return DatabaseUtils.queryNumEntries(getDatabase(), getName(), keyName() + " = ?",
                new String[] { String.valueOf(key) }) > 0;
    }

    @Override
    public int getSize() throws IOException {
        open();
        // Counts every row; the long result is cast to int.
        return (int) DatabaseUtils.queryNumEntries(getDatabase(), getName());
    }

    /**
     * Fields map to columns by position, so tuple field i must be schema column i. Undefined
     * fields are left out, which keeps the column default on insert and the old value on update.
     * Null becomes SQL NULL, a Long is stored as a number, and any other value as its toString
     * text, e.g. Integer 7 as "7".
     */
    private ContentValues toContentValues(Tuple tuple, boolean withKey) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < tuple.getArity(); i++) {
            if (i == schema.getKeyIdx() && !withKey) {
                continue;
            }
            if (!tuple.isDefined(i)) {
                continue;
            }
            String col = schema.getColName(i);
            Object v = tuple.getField(i);
            if (v == null) {
                values.putNull(col);
            } else if (v instanceof Long) {
                values.put(col, (Long) v);
            } else {
                values.put(col, v.toString());
            }
        }
        return values;
    }

    /**
     * The key is written as given unless the table autoincrements and the tuple has no key, or has
     * one already present. In those cases it is left out, SQLite assigns the row id, and that id
     * becomes the tuple's key. Example: in an autoincrement table holding keys 1 to 5, a tuple
     * with key 3 is stored under a new id, and its key changes to that id.
     */
    private void doInsert(Tuple tuple) throws IOException {
        // A key the table already holds is given up for a new one (a row copied from another table)
        boolean withKey = !(schema.getAutoincrement() && (tuple.isUndefined(schema.getKeyIdx()) || contains(tuple.getKey())));
        ContentValues values = toContentValues(tuple, withKey);
        long rowId;
        try {
            rowId = getDatabase().insertOrThrow(getName(), null, values);
        } catch (SQLiteConstraintException e) {
            // Constraint failures leave as ConstraintViolationException; other SQLExceptions pass
            // up to the caller.
            throw new ConstraintViolationException(e.getMessage());
        }
        if (!withKey) {
            tuple.setKey(Long.valueOf(rowId));
        }
    }

    private void doUpdate(Tuple tuple) {
        ContentValues values = toContentValues(tuple, false);
        // The key is never written and undefined fields are skipped, so a tuple with nothing else
        // defined leaves no values. Android's update refuses empty ContentValues, hence the early
        // return.
        if (values.size() == 0) {
            return;
        }
        try {
            // The cast makes String.valueOf(Object) the chosen overload. A key that matches no row
            // updates nothing and raises no error.
            getDatabase().update(getName(), values, keyName() + " = ?",
                    new String[] { String.valueOf((Object) tuple.getKey()) });
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage());
        }
    }

    private void doDelete(Object key) {
        // A key with no row deletes nothing, and delete still notifies listeners of it.
        getDatabase().delete(getName(), keyName() + " = ?", new String[] { String.valueOf(key) });
    }

    @Override
    public void insert(Tuple tuple, boolean notify) throws IOException {
        open();
        try {
            doInsert(tuple);
        } catch (SQLException e) {
            throw new IOException("Insert in " + getName() + " failed: " + e.getMessage());
        }
        // Listeners hear of the insert only when notify is set, and only after the row is written,
        // so a failed insert notifies no one.
        if (notify) {
            notifyInserted(tuple);
        }
    }

    @Override
    public void update(Tuple tuple, boolean notify) throws IOException {
        open();
        try {
            doUpdate(tuple);
        } catch (SQLException e) {
            throw new IOException("Update of " + getName() + " failed: " + e.getMessage());
        }
        if (notify) {
            notifyUpdated(tuple);
        }
    }

    @Override
    public void delete(Object key) throws IOException {
        open();
        try {
            doDelete(key);
        } catch (SQLException e) {
            throw new IOException("Delete in " + getName() + " failed: " + e.getMessage());
        }
        // Notified every time, even when no row had that key.
        notifyDeleted(key);
    }

    @Override
    public int deleteMatching(QueryFilter filter) throws IOException {
        Vector<Object> keys = new Vector<Object>();
        // Keys are gathered first with a key-only query so listeners can be told which rows went.
        // The result is closed before the delete runs.
        QueryResult result = query(filter, (Integer) null, true);
        try {
            while (result.hasMoreElements()) {
                keys.addElement(result.nextElement().getKey());
            }
        } finally {
            result.close();
        }
        List<String> args = new ArrayList<String>();
        // The selection is built again because runQuery's argument list stays inside it. The
        // filter must yield the same text and arguments both times for the delete to hit the rows
        // that were read.
        String selection = filter.buildSelection(schema, args);
        int count;
        try {
            count = getDatabase().delete(getName(), selection, args.toArray(new String[args.size()]));
        } catch (SQLException e) {
            throw new IOException("Delete in " + getName() + " failed: " + e.getMessage());
        }
        // One notification per key read before the delete; the returned count is what SQLite
        // reports as deleted.
        for (Object key : keys) {
            notifyDeleted(key);
        }
        return count;
    }

    @Override
    public void reset() throws IOException {
        open();
        try {
            // A null WHERE removes every row, and listeners get a single reset notification rather
            // than one per row.
            getDatabase().delete(getName(), null, null);
        } catch (SQLException e) {
            throw new IOException("Reset of " + getName() + " failed: " + e.getMessage());
        }
        notifyReset();
    }

    /**
     * All operations run in one transaction. A RuntimeException from one operation is logged and
     * that operation set aside while the rest go on; this covers SQLite errors, the unchecked
     * ConstraintViolationException and an unknown type. Example: insert A, an update B that breaks
     * a unique index, and delete C commit A and C, notify listeners of A and C, then throw with
     * only B in the failed list.
     */
    @Override
    public void bulkOperations(Vector<BulkOperation> operations) throws IOException, BulkOperationException {
        open();
        Vector<BulkOperation> failed = new Vector<BulkOperation>();
        Vector<BulkOperation> done = new Vector<BulkOperation>();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (BulkOperation op : operations) {
                try {
                    switch (op.getType()) {
                        case BulkOperation.INSERT:
                            doInsert(op.getTuple());
                            break;
                        case BulkOperation.UPDATE:
                            doUpdate(op.getTuple());
                            break;
                        case BulkOperation.DELETE:
                            doDelete(op.getKey());
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown operation " + op.getType());
                    }
                    done.addElement(op);
                } catch (RuntimeException e) {
                    Log.error(TAG_LOG, "Bulk operation failed on " + getName(), e);
                    failed.addElement(op);
                }
            }
            // Reached even when some operations failed, so the successful ones persist. An
            // IOException, which contains can raise during an insert, skips this line, so
            // endTransaction rolls everything back and nobody is notified.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listeners hear only of the operations that worked, and only after the transaction has
        // ended.
        notifyOperationsPerformed(done);
        if (!failed.isEmpty()) {
            throw new BulkOperationException(failed.size() + " operations failed on " + getName(), failed);
        }
    }

    /**
     * SQLiteDatabase transactions belong to the calling thread. Call setTransactionSuccessful to
     * commit and always call endTransaction, on that same thread. Only this call opens the table
     * first.
     */
    @Override
    public void beginTransaction() throws IOException {
        open();
        getDatabase().beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() throws IOException {
        // Does not call open; it relies on beginTransaction having done so.
        getDatabase().setTransactionSuccessful();
    }

    @Override
    public void endTransaction() throws IOException {
        getDatabase().endTransaction();
    }

    @Override
    public void execSQL(String sql) throws IOException {
        open();
        try {
            getDatabase().execSQL(sql);
        } catch (SQLException e) {
            throw new IOException("SQL on " + getName() + " failed: " + e.getMessage());
        }
        // After a DROP TABLE (matched after trimming, in any case), this table's entry leaves
        // createdTables so the next open creates the table again, and listeners are told of the
        // drop. Other statements change nothing here.
        if (sql.trim().toUpperCase().startsWith("DROP TABLE")) {
            synchronized (createdTables) {
                createdTables.remove(dbName + "/" + getName());
            }
            notifyDropped();
        }
    }

    @Override
    public void addColumn(String name, String sqlType) throws IOException {
        addColumn(name, sqlType, null);
    }

    @Override
    public void addColumn(String name, String sqlType, String defaultValue) throws IOException {
        // defaultValue is appended as raw SQL, so a text default must carry its own quotes. Name
        // "rating", type "INTEGER" and default "0" give "ALTER TABLE photos ADD COLUMN rating
        // INTEGER DEFAULT 0".
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(getName())
                .append(" ADD COLUMN ").append(name).append(" ").append(sqlType);
        if (defaultValue != null) {
            sql.append(" DEFAULT ").append(defaultValue);
        }
        open();
        // A table created with the current schema already has the column: adding it is then a no-op
        Cursor columns = getDatabase().rawQuery("SELECT * FROM " + getName() + " LIMIT 0", null);
        // The LIMIT 0 query returns no rows, but its cursor still names every column, which is all
        // the check needs; getColumnIndex gives -1 for an absent name.
        boolean present;
        try {
            present = columns.getColumnIndex(name) != -1;
        } finally {
            columns.close();
        }
        try {
            if (!present) {
                getDatabase().execSQL(sql.toString());
            }
        } catch (SQLException e) {
            throw new IOException("Cannot add column " + name + " to " + getName() + ": " + e.getMessage());
        }
        // The in-memory schema gains the column only if it lacks it. The type is read from the SQL
        // type text in order: "int" or "long" gives INT_TYPE, then "nocase" gives 2, else
        // STRING_TYPE. So "INTEGER" gives INT_TYPE, "TEXT COLLATE NOCASE" gives 2 and "TEXT" gives
        // STRING_TYPE, while "BIGINT COLLATE NOCASE" stays INT_TYPE because int is tested first.
        if (schema.getColIndex(name) == -1) {
            String t = sqlType.toLowerCase();
            int type = t.contains("int") || t.contains("long") ? INT_TYPE
                    : t.contains("nocase") ? 2 : STRING_TYPE;
            schema.addColumn(name, type);
        }
    }
}
