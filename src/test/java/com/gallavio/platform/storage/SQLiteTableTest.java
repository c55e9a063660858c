/*
 * Runs SQLiteTable under Robolectric. newTable opens a table in a database named by the test and
 * registers an observer that writes each callback into events as text. insert fills name, size
 * and, when given, item_path on a new row. One test covers filters, ordering, a null check and a
 * match that ignores case. The other checks that update changes only the field it sets, and that
 * inserts, updates and deletes reach the observer in the order they were made.
 */
package com.gallavio.platform.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableObserver;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTableTest {

    /**
     * COLS and TYPES are passed together and pair up by position; the tests look columns up by
     * name through getColIndexOrThrow.
     */
    private static final String[] COLS = { "id", "name", "size", "item_path" };
    private static final int[] TYPES = { 1, 2, 1, 0 };

    /**
     * Filled by the observer in callback order, and compared as a whole at the end of the update
     * test.
     */
    private final List<String> events = new ArrayList<String>();

    private SQLiteTable newTable(String dbName) throws Exception {
        // One database per test: the helpers of a database are kept for the process.
        SQLiteTable table = new SQLiteTable(RuntimeEnvironment.getApplication(), dbName, "music_metadata2",
                COLS, TYPES, 0, true);
        table.registerObserver(new TableObserver() {
            public void tupleInserted(Tuple tuple) { events.add("insert " + tuple.getKey()); }
            public void tupleUpdated(Tuple tuple) { events.add("update " + tuple.getKey()); }
            public void tupleDeleted(Object key) { events.add("delete " + key); }
            public void tableReset() { events.add("reset"); }
            public void tableDropped() { events.add("drop"); }
            public void operationsPerformed(List<Table.BulkOperation> ops) { events.add("bulk " + ops.size()); }
        });
        table.open();
        return table;
    }

    /**
     * id is never set; the table assigns the key, and the row passed in holds it after insert, as
     * the check that the first key is 1 shows.
     */
    private Tuple insert(Table table, String name, long size, String path) throws Exception {
        Tuple t = table.createNewRow();
        t.setField(table.getColIndexOrThrow("name"), name);
        t.setField(table.getColIndexOrThrow("size"), size);
        if (path != null) {
            t.setField(table.getColIndexOrThrow("item_path"), path);
        }
        table.insert(t);
        return t;
    }

    /**
     * Reads every row left in the result and then closes it, so each QueryResult is used up by one
     * call.
     */
    private List<String> names(QueryResult r) {
        List<String> names = new ArrayList<String>();
        while (r.hasMoreElements()) {
            Tuple t = r.nextElement();
            names.add(t.getStringField(t.getColIndexOrThrow("name")));
        }
        r.close();
        return names;
    }

    @Test
    public void queryFiltersAndOrdersRows() throws Exception {
        SQLiteTable table = newTable("query.db");
        Tuple first = insert(table, "a.mp3", 300, "file:///sdcard/a.mp3");
        insert(table, "B.mp3", 100, "file:///sdcard/b.mp3");
        insert(table, "c.mp3", 200, null);
        // The first row in the fresh database gets key 1.
        assertEquals(Long.valueOf(1), first.<Long>getKey());

        QueryFilter filter = table.createQueryFilter();
        // The expected list holds all three rows, c.mp3 among them though its path is null, so the
        // name filter brings it in beside the two path matches; ordered by size descending the
        // list is 300, 200, 100.
        filter.addValueFilter(table.getColIndexOrThrow("item_path"), true, 6, "file://%");
        filter.addValueFilter(table.getColIndexOrThrow("name"), false, 0, "c.mp3");
        List<String> bySizeDesc = names(table.query(filter, table.getColIndexOrThrow("size"), false));
        assertEquals("[a.mp3, c.mp3, B.mp3]", bySizeDesc.toString());

        QueryFilter noPath = table.createQueryFilter();
        // The filter value NULL picks out the one row stored without a path.
        noPath.addValueFilter(table.getColIndexOrThrow("item_path"), true, 8, "NULL");
        assertEquals("[c.mp3]", names(table.query(noPath)).toString());

        QueryFilter nocase = table.createQueryFilter();
        // b.mp3 finds the row stored as B.mp3, so this match ignores case.
        nocase.addValueFilter(table.getColIndexOrThrow("name"), true, 0, "b.mp3");
        assertEquals("[B.mp3]", names(table.query(nocase)).toString());
    }

    @Test
    public void updateAndDeleteChangeOnlyTheirRowsAndTellObservers() throws Exception {
        SQLiteTable table = newTable("update.db");
        Tuple a = insert(table, "a.mp3", 300, null);
        Tuple b = insert(table, "b.mp3", 100, null);

        // The new row holds only b's key and a size; after update the read below still finds name
        // b.mp3, so fields that were not set are left as they were.
        Tuple change = table.createNewRow(b.getKey());
        change.setField(table.getColIndexOrThrow("size"), 150);
        table.update(change);

        // A filter built from a key selects just that row.
        QueryResult r = table.query(table.createQueryFilter(b.getKey()));
        Tuple read = r.nextElement();
        r.close();
        assertEquals(Long.valueOf(150), read.getLongField(table.getColIndexOrThrow("size")));
        assertEquals("b.mp3", read.getStringField(table.getColIndexOrThrow("name")));

        table.delete(a.getKey());
        assertFalse(table.contains(a.getKey()));
        assertTrue(table.contains(b.getKey()));

        QueryFilter all = table.createQueryFilter();
        all.addValueFilter(table.getColIndexOrThrow("name"), true, 6, "%.mp3");
        // deleteMatching returns 1 because b.mp3 was the only row left for the pattern.
        assertEquals(1, table.deleteMatching(all));
        assertEquals(0, table.getSize());
        // The rows removed by deleteMatching come through as single delete events, with no bulk
        // event and no reset, in the order the calls were made.
        assertEquals("[insert 1, insert 2, update 2, delete 1, delete 2]", events.toString());
    }
}
