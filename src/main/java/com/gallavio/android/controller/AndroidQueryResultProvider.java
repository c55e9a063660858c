/*
 * Query result provider that can be written into and rebuilt from an Android Parcel, so a selected
 * item id and a set of media filters can travel between components. The Parcel constructor reads
 * values in exactly the order writeToParcel writes them, so any change to one must be mirrored in
 * the other. provideQueryResult gets an ordered view from the subclass's provide, queries it with
 * every stored filter and moves the resulting cursor to the stored item id.
 */
package com.gallavio.android.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.QueryResultProvider;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.util.AndroidDataUtils;
import com.gallavio.storage.QueryResult;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;

/**
 * Abstract class that binds a {@link Parcelable} with a {@link QueryResultProvider}
 */
public abstract class AndroidQueryResultProvider extends QueryResultProvider implements Parcelable {

    /**
     * Written when there is no service filter; reading it back leaves the filter unset.
     */
    private final String NO_SERVICE = "NO_SERVICE";

    public AndroidQueryResultProvider(){

    }

    public AndroidQueryResultProvider(Parcel in) {
        setItemId(in.readLong());
        setSearchStringFilter(in.readString());
        setSearchFilter(in.readString());
        // A folder id of -1 means no folder was written. The folder name is only present after a
        // real id, so it is read only in that case to keep later reads aligned.
        Long folderId = in.readLong();
        if (!folderId.equals(Long.valueOf(-1))) {
            setFolderFilter(new Folder(folderId, in.readString()));
        }
        Long labelId = in.readLong();
        if (!labelId.equals(Long.valueOf(-1))) {
            // Only the label id is parcelled, and the label is fetched again from the global
            // labels when rebuilding.
            setLabelFilter(Controller.getInstance().getLabels().getLabel(labelId));
        }
        String serviceName = in.readString();
        // Null, empty or NO_SERVICE leaves the service filter unset. Any other name becomes a new
        // Service that carries only that name.
        if (StringUtil.isNotNullNorEmpty(serviceName) && !serviceName.equals(NO_SERVICE)) {
            Service service = new Service();
            service.setServiceName(serviceName);
            setServiceFilter(service);
        }
        setMediaTypeFilter(in.readString());
        // The flags are written with writeValue, so they are read back with readValue and cast to
        // Boolean. Passing null uses the default class loader.
        setFavoriteSelectionNeeded((Boolean)in.readValue(null));
        setFileExtensionFilter(in.readString());
        setSearchByShared((Boolean)in.readValue(null));
        setArtistFilter(in.readString());
        setLocalOnly((Boolean)in.readValue(null));
        setAlreadyUploaded((Boolean)in.readValue(null));
        // DateRange travels through Java serialization, so it must be Serializable.
        setDateRangeFilter((DateRange) in.readSerializable());
    }

    @Override
    public QueryResult provideQueryResult(Object o) {
        QueryResult queryResult = null;
        // provide is supplied by the subclass and decides which ordered view is queried.
        MediaOrderedView onScreenOrderedView = provide(o);
        try {
            queryResult = (onScreenOrderedView.getItems(
                            getProjection(), null, null,
                            getLabelFilter(), getFolderFilter(),
                            getServiceFilter(), getSearchStringFilter(),
                            getSearchFilter(), getMediaTypeFilter(),
                            isFavoriteSelectionNeeded(),
                            getFileExtensionFilter(),
                            isSearchByShared(), getArtistFilter(),
                            isLocalOnly(), getDateRangeFilter(), isAlreadyUploaded()));
            // The result must be cursor-backed for this cast. seekId positions the cursor at the
            // stored item id. On IOException only the message is logged, and null is returned when
            // the query had not yet produced a result.
            AndroidDataUtils.seekId(((CursorQueryResult) queryResult).getCursor(), getItemId());
        } catch (IOException e) {
            Log.error(e.getMessage());
        }
        return queryResult;
    }

    /**
     * Limits the query to the id and media_type columns.
     */
    private String[] getProjection(){
        return new String[]{
                "id",
                "media_type",
        };
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getItemId());
        out.writeString(getSearchStringFilter());
        out.writeString(getSearchFilter());
        if (getFolderFilter() != null) {
            out.writeLong(getFolderFilter().getId());
            out.writeString(getFolderFilter().getName());
        } else {
            // -1 with no name, matching the check in the Parcel constructor.
            out.writeLong(Long.valueOf(-1));
        }
        if (getLabelFilter() != null) {
            out.writeLong(getLabelFilter().getId());
        } else {
            out.writeLong(Long.valueOf(-1));
        }
        if (getServiceFilter() != null) {
            out.writeString(getServiceFilter().getServiceName());
        } else {
            out.writeString(NO_SERVICE);
        }
        out.writeString(getMediaTypeFilter());
        out.writeValue(isFavoriteSelectionNeeded());
        out.writeString(getFileExtensionFilter());
        out.writeValue(isSearchByShared());
        out.writeString(getArtistFilter());
        out.writeValue(isLocalOnly());
        out.writeValue(isAlreadyUploaded());
        out.writeSerializable(getDateRangeFilter());
    }

    @Override
    public int describeContents() {
        // Nothing here holds file descriptors, so there are no special contents flags.
        return 0;
    }

}
