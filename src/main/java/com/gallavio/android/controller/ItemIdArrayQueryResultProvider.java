/*
 * Serves a fixed list of item ids as a one-column cursor, and as a Parcelable it carries those ids
 * with it when passed between Android components.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.android.AndroidUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;

import java.util.Arrays;
import java.util.Vector;

public class ItemIdArrayQueryResultProvider extends AndroidQueryResultProvider {
    
    private final Vector<Long> itemsId;
    
    public ItemIdArrayQueryResultProvider(Vector<Long> itemsId){
        super();
        this.itemsId = itemsId;
    }

    @Override
    protected MediaOrderedView provide(Object extra) {
        return null;
    }

    @Override
    public QueryResult provideQueryResult(Object extra) {
        // Each id becomes one row of the integer "_id" column, in list order, with the list size
        // as the initial capacity; an empty list gives an empty cursor.
        TypedMatrixCursor cursor = new TypedMatrixCursor(new String[]{"_id"},new int[]{Cursor.FIELD_TYPE_INTEGER},itemsId.size());
        for(Long id : itemsId){
            cursor.addRow(new Object[]{id});
        }
        return new CursorQueryResult(cursor);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class fields are written first and the ids last; the Parcel constructor reads them
        // in the same order, so the two must change together.
        super.writeToParcel(dest, flags);
        Long[] array = new Long[itemsId.size()];
        itemsId.toArray(array);
        dest.writeLongArray(AndroidUtils.toPrimitive(array, -1L));
    }
    
    
    /**
     * Android looks up this static CREATOR field by name when unparcelling; it rebuilds the
     * provider through the package-private Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        
        @Override
        public ItemIdArrayQueryResultProvider createFromParcel(Parcel source) {
            return new ItemIdArrayQueryResultProvider(source);
        }

        @Override
        public ItemIdArrayQueryResultProvider[] newArray(int size) {
            return new ItemIdArrayQueryResultProvider[size];
        }
    };

    ItemIdArrayQueryResultProvider(Parcel source) {
        super(source);
        itemsId = new Vector<Long>();
        itemsId.addAll(Arrays.asList(AndroidUtils.toObject(source.createLongArray())));
    }
}
