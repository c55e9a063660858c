package com.gallavio.android.activities;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.gallavio.util.Log;

/**
 * A {@link android.support.v4.view.PagerAdapter} that provides access to
 * the data contained in a {@link android.database.Cursor}.
 */
public abstract class CursorFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Tag for debug output. The constructor logs the incoming cursor's position and row count only
     * when a cursor is given.
     */
    private static final String TAG_LOG = CursorFragmentStatePagerAdapter.class.getSimpleName();
    protected Context mContext;
    protected Cursor mCursor;
    protected boolean mDataValid;
    protected int mRowIDColumn;
    private SparseArray<Object> mPageReferences;

    /**
     * Constructor
     *
     * @param context The context
     * @param fragmentManager The fragment manager.
     * @param cursor The cursor from which to get the data.
     */
    public CursorFragmentStatePagerAdapter(Context context,
            FragmentManager fragmentManager, Cursor cursor) {
        super(fragmentManager);
        if (cursor != null) {
            Log.debug(TAG_LOG, "created " + getClass().getSimpleName() + " with cursor at position "
                    + cursor.getPosition() + "/" + cursor.getCount());
        }
        init(context, cursor);
    }

    /**
     * Also called from the constructor. A null cursor leaves the adapter empty: mDataValid is
     * false, getCount() returns 0 and mRowIDColumn is -1.
     */
    void init(Context context, Cursor c) {
        boolean cursorPresent = c != null;
        mCursor = c;
        mDataValid = cursorPresent;
        mContext = context;
        mRowIDColumn = findRowIdColumn(c);

        // The initial capacity is the row count at this moment, which is 0 without a cursor.
        mPageReferences = new SparseArray<>(getCount());
    }

    /**
     * Get the cursor for this pager adapter.
     *
     * @return The cursor.
     */
    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns -1 when the object is not among the page references.
        return mPageReferences.indexOfValue(object);
    }

    /**
     * Looks for "_id" first and falls back to "id". If neither column exists, the second lookup
     * throws out of init.
     */
    private int findRowIdColumn(Cursor c) {
        if (c == null) {
            return -1;
        }

        try {
            return c.getColumnIndexOrThrow("_id");
        } catch (Exception e){
            return c.getColumnIndexOrThrow("id");
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (mDataValid) {
            if (position >= mCursor.getCount()) {
                // Clamp the position to the last row, a position past the end
                // of the cursor would cause an out of bound access.
                position = mCursor.getCount() - 1;
            }
            mCursor.moveToPosition(position);
            return getItem(mContext, mCursor);
        } else {
            return null;
        }
    }

    /**
     * Remove the associated fragment for the item position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The reference is dropped before calling super, so it is gone even when super throws.
        mPageReferences.remove(position);
        try {
            // An IllegalStateException from the framework is swallowed here, so the pager keeps
            // running.
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            // This may cause IllegalStateException to be thrown
            // We add a try catch to catch such an exception
        }
    }

    /**
     * Stores a reference to every item being instantiated, so that it can be
     * returned at a later time.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mDataValid) {
            // The cursor must reach this row before super.instantiateItem, which may call
            // getItem(position). Rows it cannot reach fail here rather than producing a fragment
            // for the wrong row.
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        } else {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        Object item = super.instantiateItem(container, position);
        mPageReferences.put(position, item);
        return item;
    }

    /**
     * Return the item at position
     *
     * @param context The context
     * @param cursor The cursor.
     * @return The item.
     */
    public abstract Fragment getItem(Context context, Cursor cursor);

    @Override
    public int getCount() {
        if (mDataValid) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Retrieves an already instantiated fragment at the specified position. If the item is not
     * present on the pages reference list we get it using #getItem().
     *
     * @param position int: Position of the item to retrieve.
     * @return Instantiated fragment.
     */
    public Fragment getFragment(int position) {
        // When no reference is stored, getItem builds a new fragment. That fragment is not added
        // to the page references.
        Fragment fragment = (Fragment) mPageReferences.get(position);
        if (fragment == null) {
            return getItem(position);
        } else {
            return fragment;
        }
    }
}
