/*
 * Reads and updates a label's cover by remote label id; a lookup may return null, and the
 * Tuple-keyed lookup is deprecated.
 */
package com.gallavio.dal;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.label.Cover;
import com.gallavio.storage.Tuple;

public interface ICoverRepository {

    @Nullable Cover getCover(long labelRemoteId);

    void updateCover(long labelRemoteId, Cover cover);

    /**
     * @deprecated use {@link #getCover(long)} instead
     */
    @Deprecated
    Cover getCover(Tuple labelKey);
}
