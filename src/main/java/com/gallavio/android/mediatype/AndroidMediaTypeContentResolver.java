/*
 * Runs MediaStore-style queries through the Android content resolver over the list of URIs a
 * subclass returns from getUris, tried in order. getRemoteStatus reads one column from the first
 * row of the first URI that has any rows. getItems returns every row from the first URI that has
 * rows, turning each row into a column-to-string map through composeItem. A null cursor is logged
 * with its query parameters and that URI is skipped.
 */
package com.gallavio.android.mediatype;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Build;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains all the queries to the android content model about the
 * status of an item ( local/backedup) and the status of the thumbnails. All
 * queries must be encapsulated into this class to decouple the use of the
 * storage provider. At the moment our application uses the android content
 * resolver class.
 */
public abstract class AndroidMediaTypeContentResolver extends MediaTypeContentResolver {
    private static final String TAG_LOG = "AndroidMediaTypeContentResolver";

    /**
     * The android context that use the content resolver class
     */
    protected Context context;
    protected Configuration configuration;

    public AndroidMediaTypeContentResolver(Controller controller, Context context) {
        this.context = context;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Returns the string in columnName from the first row of the first URI whose query is
     * non-empty, and queries no URI after that hit. Returns null when every cursor is null or
     * empty. columnName must be in the projection, because getColumnIndex returns -1 for a column
     * it cannot find.
     */
    protected String getRemoteStatus(String[] projection, String selection,
            String[] selectionArgs, String columnName) {
        String status = null;
        Uri[] uriList = getUris();

        for (Uri uri : uriList) {
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null) {
                // The cursor is closed on both paths, and closed before the break, so no URI's
                // cursor stays open.
                if (cursor.moveToFirst()) {
                    status = cursor.getString(cursor.getColumnIndex(columnName));
                    cursor.close();
                    break;
                } else {
                    cursor.close();
                }

            } else {
                printNullCursorError(projection, selection, selectionArgs, columnName, uri);
            }
        }
        return status;
    }

    /**
     * Prints only when INFO logging is enabled, and prints each parameter only when it is
     * non-null; getItems passes a null columnName.
     */
    private void printNullCursorError(String[] projection, String selection, String[] selectionArgs,
                                      String columnName, Uri uri) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cursor is null. Following more info about the parameters:");
            if (projection != null) {
                Log.info(TAG_LOG, "projection: " + Arrays.toString(projection));
            }
            if (selection != null) {
                Log.info(TAG_LOG, "selection: " + selection);
            }
            if (selectionArgs != null) {
                Log.info(TAG_LOG, "selectionArgs: " + Arrays.toString(selectionArgs));
            }
            if (columnName != null) {
                Log.info(TAG_LOG, "columnName: " + columnName);
            }
            if (uri != null) {
                Log.info(TAG_LOG, "uri: " + uri);
            }
        }
    }

    /**
     * Has three kinds of result. It returns an empty list when storage permission is missing, null
     * when no URI gives any rows, and otherwise the rows of the first non-empty URI. For example,
     * with URIs [A, B], where A is empty and B has 3 rows, A's cursor is closed and a 3-item list
     * from B is returned.
     */
    protected List<MediaStoreItem> getItems(String[] projection, String selection, String[] selectionArgs) {
        List<MediaStoreItem> itemsList = new ArrayList<MediaStoreItem>();
        if (!Permissions.Check.from(context).isStoragePermissionGranted()) {
            Log.error(TAG_LOG, "Unable to get MediaStoreItems: storage permission not granted");
            return itemsList;
        }

        for (Uri contentUri : getUris()) {
            Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);

            if (cursor == null) {
                printNullCursorError(projection, selection, selectionArgs, null, contentUri);
                continue;
            }

            if (cursor.moveToFirst()) {
                do {
                    MediaStoreItem item = composeItem(projection, cursor);
                    itemsList.add(item);
                } while (cursor.moveToNext());
                cursor.close();

                // Rows from later URIs are never merged in; the first URI with data wins.
                return itemsList;
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds one map entry for each projection column of the cursor's current row. Integers are
     * read with getInt and floats with getFloat, then turned into text with String.valueOf. On API
     * 11 and up, columns of any other type, such as null or blob, get no entry at all.
     */
    protected static MediaStoreItem composeItem(String[] projection, Cursor cursor) {
        MediaStoreItem item = new MediaStoreItem();
        for (String column : projection) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Before Android 3.0 there is no easy way to get the data type of a cursor value
                // so we use a "hack" that consits in using reflection to get the wrapped mCursor
                // object
                CursorWrapper wrapper = (CursorWrapper) cursor;
                try {
                    // Reflection assumes the cursor is a CursorWrapper whose private mCursor is an
                    // AbstractWindowedCursor. If the field cannot be found or read, the error is
                    // logged and this column gets no entry.
                    Field mCursorField = CursorWrapper.class.getDeclaredField("mCursor");
                    mCursorField.setAccessible(true);
                    AbstractWindowedCursor window = (AbstractWindowedCursor) mCursorField.get(wrapper);
                    CursorWindow cursorWindow = window.getWindow();
                    int position = window.getPosition();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (cursorWindow.isLong(position, i)) {
                            item.add(column, String.valueOf(cursor.getInt(cursor.getColumnIndex(column))));
                        } else if (cursorWindow.isFloat(position, i)) {
                            item.add(column,
                                    String.valueOf(cursor.getFloat(cursor.getColumnIndex(column))));
                        } else if (cursorWindow.isString(position, i)) {
                            item.add(column, cursor.getString(cursor.getColumnIndex(column)));
                        }
                    }
                } catch (NoSuchFieldException e) {
                    Log.error(TAG_LOG, "Error extrating field", e);
                } catch (IllegalAccessException e) {
                    Log.error(TAG_LOG, "Error extrating field", e);
                }
            } else {
                // cursor.getType needs API 11, which is why this path sits behind the Honeycomb
                // check.
                switch (cursor.getType(cursor.getColumnIndex(column))) {
                    case Cursor.FIELD_TYPE_FLOAT: {
                        item.add(column, String.valueOf(cursor.getFloat(cursor.getColumnIndex(column))));
                        break;
                    }
                    case Cursor.FIELD_TYPE_INTEGER: {
                        item.add(column, String.valueOf(cursor.getInt(cursor.getColumnIndex(column))));
                        break;
                    }
                    case Cursor.FIELD_TYPE_STRING: {
                        item.add(column, cursor.getString(cursor.getColumnIndex(column)));
                        break;
                    }
                }
            }
        }

        return item;
    }

    /**
     * Holds one row as a map from column name to its string value; adding the same column again
     * overwrites the earlier value. getItem returns the map this object holds, not a copy.
     */
    protected static class MediaStoreItem {

        private HashMap<String, String> item;

        public MediaStoreItem() {
            this.item = new HashMap<String, String>();
        }

        public void add(String column, String value) {
            item.put(column, value);
        }

        public HashMap<String, String> getItem() {
            return item;
        }
    }

    /**
     * The order of the returned URIs sets which source wins in both queries. The array must not be
     * null, because both loops iterate over it directly.
     */
    protected abstract Uri[] getUris();
}
