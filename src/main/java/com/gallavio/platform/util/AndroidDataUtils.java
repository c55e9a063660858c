/*
 * Helpers for Android cursors: they move a cursor to the row holding a given id, turn the cursor's
 * current row into a Label using the schema of the controller's label table, and read a column's
 * type on every API level. The methods share no state, and each one works on the cursor position
 * the caller gives it or leaves behind.
 */
package com.gallavio.platform.util;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.os.Build;

import com.gallavio.android.controller.TypedMatrixCursor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.util.Log;

public class AndroidDataUtils {
    private static final String TAG_LOG = AndroidDataUtils.class.getSimpleName();

    public static void seekId(Cursor mediaTypesCursor, Long mediaTypeId) {
        seekId(mediaTypesCursor, mediaTypeId, "id");
    }

    /**
     * Scans rows in order from the first row and stops on the first match, so the cursor ends up
     * on that row, or at position -1 (before first) when no row matches. An empty cursor lands
     * straight at -1. A missing column makes getColumnIndexOrThrow throw, and a null id throws
     * NullPointerException at the comparison once there is a row to compare.
     */
    public static void seekId(Cursor mediaTypesCursor, Long id, String idColumn) {
        Log.debug(TAG_LOG, "Seeking id " + id);
        int columnId = mediaTypesCursor.getColumnIndexOrThrow(idColumn);

        mediaTypesCursor.moveToFirst();
        Log.debug(TAG_LOG, "Moved to first item ");
        while (!mediaTypesCursor.isAfterLast()) {
            long cursorId = mediaTypesCursor.getLong(columnId);
            if (cursorId == id) {
                Log.debug(TAG_LOG, "found item with id " + id + " at position " + mediaTypesCursor.getPosition()
                        + "/" + mediaTypesCursor.getCount());
                break;
            }
            mediaTypesCursor.moveToNext();
        }
        // Only true when the loop ran off the end, because a match breaks out while still on a
        // valid row.
        if (mediaTypesCursor.isAfterLast()) {
            Log.debug(TAG_LOG, "unable to find itm wit id " + id + ", going back to before first");
            mediaTypesCursor.moveToPosition(-1);
        }
    }

    /**
     * Reads whatever row the cursor is on now, so the caller must position it first; a null cursor
     * or one past its last row yields null.
     */
    public static Label parseLabel(Cursor cursor) {
        if (cursor == null || cursor.isAfterLast()) {
            return null;
        }
        return Labels.getLabel(CursorQueryResult.createTuple(cursor, Controller.getInstance().
                getLabels().getTable().getSchema()));
    }

    /**
     * Before API 11 Cursor.getType does not exist, so the type is read another way.
     */
    public static int compatGetType(Cursor cursor, int index) {
        //The compatibility version of getting the type
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (cursor instanceof SQLiteCursor) {
                CursorWindow window = ((SQLiteCursor) cursor).getWindow();
                int pos = cursor.getPosition();
                // Null, string and blob cells give FIELD_TYPE_NULL, long and float cells give
                // FIELD_TYPE_INTEGER, and any other cell gives -1.
                return (window.isNull(pos, index) || window.isString(pos, index) || window.isBlob(pos, index))
                        ? Cursor.FIELD_TYPE_NULL
                        : (window.isLong(pos, index) || window.isFloat(pos, index)) ? Cursor.FIELD_TYPE_INTEGER
                        : -1;
            } else if (cursor instanceof TypedMatrixCursor) {
                return ((TypedMatrixCursor) cursor).getType(index);
            } else {
                // Only SQLiteCursor and TypedMatrixCursor are handled on old APIs, and any other
                // cursor there throws.
                throw new IllegalStateException("Cannot get type for unknown cursor: " + cursor);
            }
        }
        //The available way
        return cursor.getType(index);
    }
}
