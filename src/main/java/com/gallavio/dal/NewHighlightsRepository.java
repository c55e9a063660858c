/*
 * Keeps a local table of label ids marked as new highlights, and lets callers count, add and clear
 * them. Each public method opens the table, does one step and closes it in a finally block,
 * logging failures instead of throwing them. Adding a highlight posts a
 * NewHighlightsChangedMessage on the bus.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.NewHighlightsChangedMessage;
import com.gallavio.client.source.Label;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

import java.io.IOException;

/**
 * This Repository class exposes methods to access and update the new highlights table.
 */
public class NewHighlightsRepository {

    private static final String TAG_LOG = NewHighlightsRepository.class.getSimpleName();

    protected static final String NEW_HIGHLIGHTS_TABLE_NAME = "new_highlights";

    public static String ID = "_id";
    public static String LABEL_ID = "label_id";

    protected static final String[] COL_NAMES = {
            ID,
            LABEL_ID
    };

    protected static final int[] COL_TYPES = {
            1,
            1
    };

    /**
     * Lazily created without locking in getInstance.
     */
    private static NewHighlightsRepository instance;

    private Table table;

    public static NewHighlightsRepository getInstance() {
        if (instance == null) {
            instance = new NewHighlightsRepository();
        }
        return instance;
    }

    private NewHighlightsRepository() {
        // Runs the SQL before createTable so that the table exists with label_id referencing
        // labels(_id) with ON DELETE CASCADE.
        PlatformFactory.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (%s integer PRIMARY KEY, %s integer REFERENCES %s(%s) ON DELETE CASCADE)",
                NEW_HIGHLIGHTS_TABLE_NAME, ID, LABEL_ID, "labels", "_id"));
        table = PlatformFactory.createTable(NEW_HIGHLIGHTS_TABLE_NAME, COL_NAMES, COL_TYPES, 0);
    }

    /**
     * The count is the table's row count; an IOException gives 0.
     */
    public int getNewHighlightCount() {
        try {
            table.open();
            return table.getSize();
        } catch (IOException e) {
            Log.error(TAG_LOG, "error getting new highlights table size", e);
            e.printStackTrace();
            return 0;
        } finally {
            closeTable();
        }
    }

    private void closeTable() {
        if (table != null) {
            try {
                table.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "error trying to close the table", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * The same label added twice gives two rows and counts as 2; the bus message is sent only
     * after the insert succeeds.
     */
    public void addAsNewHighlight(Label label) {
        try {
            table.open();
            Tuple tuple = table.createNewRow();
            tuple.setField(tuple.getColIndexOrThrow(LABEL_ID), label.getId());
            table.insert(tuple);
            sendBusMessage();
        } catch (Exception e) {
            Log.error(TAG_LOG, "error adding highlight to new highlights table", e);
            e.printStackTrace();
        } finally {
            closeTable();
        }
    }

    private void sendBusMessage() {
        Bus.getInstance().sendMessage(new NewHighlightsChangedMessage());
    }

    /**
     * Unlike addAsNewHighlight, clearing sends no bus message.
     */
    public void clear() {
        try {
            table.open();
            table.reset();
        } catch (Exception e) {
            Log.error(TAG_LOG, "error clearing new highlight table", e);
        } finally {
            closeTable();
        }
    }

}
