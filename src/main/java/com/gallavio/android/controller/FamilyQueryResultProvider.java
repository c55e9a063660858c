/*
 * Builds the cursor for a family view: subclasses choose which FamilyOrderedView to create, and
 * provideQueryResult queries it and positions the cursor on the current item.
 */
package com.gallavio.android.controller;

import android.database.Cursor;
import android.os.Parcel;

import com.gallavio.client.source.family.FamilyItemsMetadata;
import com.gallavio.client.source.family.FamilyMembers;
import com.gallavio.client.source.family.FamilyOrderedView;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;

public abstract class FamilyQueryResultProvider extends AndroidQueryResultProvider {

    public FamilyQueryResultProvider(Parcel in) {
        super(in);
    }

    public FamilyQueryResultProvider() {
        super();
    }

    @Override
    public QueryResult provideQueryResult(Object extra) {
        // Fresh metadata and members objects are created on every call and handed to the subclass
        // factory, so nothing is kept between queries.
        FamilyItemsMetadata metadata = new FamilyItemsMetadata();
        FamilyMembers members = new FamilyMembers();
        FamilyOrderedView familyOrderedView = createFamilyOrderedView(metadata, members);

        QueryResult queryResult = familyOrderedView.getItems(new String[]{"_id", "media_type"},
                getSearchStringFilter());
        // The cast means the ordered view must return a cursor-backed result, or a
        // ClassCastException follows; the cursor is then moved to the row whose "_id" equals
        // getItemId(), which is why "_id" is among the requested columns.
        Cursor cursor = ((CursorQueryResult) queryResult).getCursor();
        AndroidDataUtils.seekId(cursor, getItemId(), "_id");
        return queryResult;
    }

    @Override
    protected MediaOrderedView provide(Object extra) {
        return null;
    }

    protected abstract FamilyOrderedView createFamilyOrderedView(FamilyItemsMetadata metadata, FamilyMembers collaborators);
}
