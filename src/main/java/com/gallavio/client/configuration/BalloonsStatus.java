/*
 * Persists, per owning class, whether each Hint balloon has been displayed. The data lives in a
 * platform table whose row key is the hint's enum name and whose value column holds 1 or 0. Each
 * public method opens the table, does its work and closes it in a finally block, so calls are
 * independent and need no setup beyond construction. Any failure is logged and rethrown as
 * BalloonStatusException, while errors on close are ignored.
 */
package com.gallavio.client.configuration;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

public class BalloonsStatus {

    private static final String TAG_LOG = "BalloonsStatus";

    /**
     * Column that holds the 1/0 displayed flag in each row.
     */
    private static final int VALUE_IDX = 1;

    // The type of the table columns
    private static final int[] COLS_TYPE = new int[] { 0,
            1 };

    public enum Hint {
        FIRST_USAGE_BALLOON, NONE;
    }

    private Class klass;
    private Table store;

    public BalloonsStatus(Class aKlass) {
        klass = aKlass;
        // The table name derives from the class name with dots replaced, so com.example.Main uses
        // balloons_status_com_example_Main and each class keeps separate flags.
        String tableName = "balloons_status_"+StringUtil.replaceAll(aKlass.getName(), '.','_');
        store = PlatformFactory.createTable(tableName, COLS_TYPE, 0);
    }

    public void setDisplayed(Hint hint, boolean value) throws BalloonStatusException {
        try {
            store.open();

            // Updates the existing row when the hint is present and otherwise inserts one, so a
            // hint already stored is changed in place rather than inserted again.
            if(store.contains(String.valueOf(hint))) {
                Tuple t = null;
                QueryResult ctuples = null;
                try {
                    QueryFilter filter = store.createQueryFilter(String.valueOf(hint));
                    ctuples = store.query(filter);
                    while(ctuples.hasMoreElements()) {
                        t = ctuples.nextElement();
                        t.setField(VALUE_IDX, value?1L:0L);
                        // Only the first matching row is changed; the query result is closed in
                        // the inner finally after the update.
                        break;
                    }
                    if(t != null) {
                        store.update(t);
                    }
                } finally {
                    if(ctuples!=null) {
                        ctuples.close();
                    }
                }
            } else {
                Tuple t = store.createNewRow(String.valueOf(hint));
                t.setField(VALUE_IDX, value?1L:0L);
                store.insert(t);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot set balloons displayed status for "+klass.getName(), e);
            throw new BalloonStatusException("Cannot load balloons status");
        } finally {
            try {
                store.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes the hint's row so that getDisplayed reports false again; an absent hint is left
     * alone without error.
     */
    public void resetBallonStatus(Hint hint) throws BalloonStatusException {
        try {
            store.open();
            if(store.contains(String.valueOf(hint))) {
                store.delete(String.valueOf(hint));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete the balloons status for "+klass.getName(), e);
            throw new BalloonStatusException("Cannot delete balloons status");
        } finally {
            try {
                store.close();
            } catch (IOException e){
            }
        }
    }


    public boolean getDisplayed(Hint hint) throws BalloonStatusException {
        Long status = null;
        QueryResult ctuples = null;
        try {
            store.open();
            QueryFilter filter = store.createQueryFilter(String.valueOf(hint));
            ctuples = store.query(filter);
            while (ctuples.hasMoreElements()) {
                Tuple t = ctuples.nextElement();
                status = t.getLongFieldOrNullIfUndefined(VALUE_IDX);
                break;
            }
            if(status != null) {
                // Only a stored value of exactly 1 counts as displayed; a missing row or an
                // undefined value falls through to false.
                return status == 1;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get balloons displayed status for "+klass.getName(), e);
            throw new BalloonStatusException("Cannot load balloons status");
        } finally {
            if(ctuples!=null) {
                ctuples.close();
            }
            try {
                store.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Non-static inner class, so it is created through a BalloonsStatus instance.
     */
    public class BalloonStatusException extends Exception {

        public BalloonStatusException(String message) {
            super(message);
        }
    }

}
