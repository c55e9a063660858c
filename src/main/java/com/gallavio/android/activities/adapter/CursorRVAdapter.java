package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

import com.gallavio.util.Log;

/**
 * RecyclerView adapter backed by a {@link Cursor} whose first column holds the item id
 * and whose second column holds the item type.
 */

public abstract class CursorRVAdapter<VH extends RecyclerView.ViewHolder> extends MultipleRVAdapterWrapper.ViewTypeMappedAdapter<VH> {

    private static final String TAG_LOG = CursorRVAdapter.class.getSimpleName();
    private static final int ITEM_ID_COLUMN_NUMBER = 0;
    private static final int ITEM_MEDIA_TYPE_COLUMN_NUMBER = 1;

    private final DataSetObserver mDataSetObserver;

    protected Cursor mCursor;
    protected boolean mDataValid;

    /**
     * CursorAdapter constructor. The adapter observes the cursor and refreshes
     * whenever its data set changes or is invalidated.
     *
     * @param cursor cursor with resource data for adapter
     */
    public CursorRVAdapter(Cursor cursor) {
        mCursor = cursor;
        // Data counts as valid only when a cursor is given.
        mDataValid = cursor != null;

        mDataSetObserver = new CursorDataSetObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
        // Stable ids require column 0 to be unique across rows.
        setHasStableIds(true);
    }

    /**
     * Returns the cursor.
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Returns the item id for {@link Cursor}'s current position
     *
     * @param cursor should be already moved to requested position
     * @return item id
     */
    protected Long getItemId(Cursor cursor) {
        return cursor.getLong(ITEM_ID_COLUMN_NUMBER);
    }

    @Override
    public int getItemCount() {
        // The count is 0 when data is invalid or the cursor is null or closed.
        if (isCursorOperable()) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor The new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        // swapCursor returns the current cursor when it is handed the same one again. The equals
        // check keeps the live cursor from being closed.
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null && !oldCursor.equals(cursor)) {
            oldCursor.close();
        }
    }

    private Cursor swapCursor(Cursor newCursor) {
        // When both cursors are null there is nothing to do and no refresh is sent.
        if (newCursor == null && mCursor == null) {
            return null;
        }
        // Passing the same cursor does not register it again or refresh the list.
        if (newCursor != null && newCursor.equals(mCursor)) {
            return mCursor;
        }

        Cursor oldCursor = mCursor;
        // The old cursor is unregistered first, so its later changes no longer refresh this
        // adapter.
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            mDataValid = true;

            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * Returns null when column 1 cannot be read.
     */
    protected String getItemType(Cursor cursor) {
        try {
            return cursor.getString(ITEM_MEDIA_TYPE_COLUMN_NUMBER);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to read item type", e);
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // This moves the shared cursor. An unusable cursor or an out-of-range position throws
        // instead of returning a fallback id.
        if (isCursorOperable() && mCursor.moveToPosition(position)) {
            try {
                return mCursor.getLong(ITEM_ID_COLUMN_NUMBER);
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Failed to read item id", ex);
                // When column 0 cannot be read, the base class id (RecyclerView.NO_ID) is
                // returned.
                return super.getItemId(position);
            }
        } else {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
    }

    protected boolean isCursorOperable() {
        return mDataValid && mCursor != null && !mCursor.isClosed();
    }

    /**
     * onChanged marks the data valid and onInvalidated marks it invalid. Both refresh the whole
     * list.
     */
    private class CursorDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

}
