package com.gallavio.android.controller;

import android.database.MatrixCursor;

/**
 * A MatrixCursor that knows the type of each of its columns, so the type can be read on API
 * levels without Cursor.getType.
 */
public class TypedMatrixCursor extends MatrixCursor {

    private final int[] columnTypes;

    /**
     * @param columnTypes one Cursor.FIELD_TYPE_* for each column, in the same order
     */
    public TypedMatrixCursor(String[] columnNames, int[] columnTypes, int initialCapacity) {
        super(columnNames, initialCapacity);
        this.columnTypes = columnTypes;
    }

    @Override
    public int getType(int column) {
        return columnTypes[column];
    }
}
