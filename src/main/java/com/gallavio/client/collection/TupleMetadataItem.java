/*
 * Adapts a storage tuple to MetadataItem by reading named columns, resolving each column index on
 * every call through getColIndexOrThrow.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class TupleMetadataItem implements MetadataItem {

    protected final Tuple tuple;

    public TupleMetadataItem(Tuple tuple) {
        this.tuple = tuple;
    }

    @Deprecated
    public Tuple getTuple() {
        return tuple;
    }

    public String getName() {
        return tuple.getStringFieldOrNullIfUndefined(
                tuple.getColIndexOrThrow("name"));
    }

    public int getSize() {
        int colIndex = tuple.getColIndexOrThrow("size");
        // An undefined size reads as 0, which the info rows treat as no size; a defined value is
        // narrowed with intValue(), so only values up to Integer.MAX_VALUE keep their value.
        return tuple.isUndefined(colIndex)?0:tuple.getLongField(colIndex).intValue();
    }

    public long getLastModificationDate() {
        return tuple.getLongField(tuple.getColIndexOrThrow("modification_date"));
    }

    public long getCreationDate() {
        return tuple.getLongField(tuple.getColIndexOrThrow("creation_date"));
    }

    public String getOrigin() {
        // Unlike getName, getOwner and getNativeFolderName, this accessor and the two after it use
        // the plain getters rather than the OrNullIfUndefined variants.
        return tuple.getStringField(tuple.getColIndexOrThrow("origin"));
    }

    public String getRemoteUrl() {
        return tuple.getStringField(tuple.getColIndexOrThrow("item_remote_url"));
    }

    public String getMediaType() {
        return tuple.getStringField(tuple.getColIndexOrThrow("media_type"));
    }

    public String getOwner() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("owner"));
    }

    @Override
    public String getNativeFolderName() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("native_folder_name"));
    }

}
