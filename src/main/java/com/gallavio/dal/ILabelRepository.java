/*
 * Declares a single query: an Observable integer count for a given origin.
 */
package com.gallavio.dal;

import io.reactivex.Observable;

public interface ILabelRepository {

    Observable<Integer> getLabelRemoteCount(String origin);
}
