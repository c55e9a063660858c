/*
 * Declares access to one current picture-of-the-day entry, fetched or read from cache as a Maybe,
 * refreshed in cache from JSON, and flagged as discarded or new.
 */
package com.gallavio.dal;

import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.org.json.me.JSONObject;

import io.reactivex.Maybe;

public interface IPicOfTheDayRepository {

    Maybe<MetadataBasicInfo> getPicOfTheDay() throws Exception;

    void updatePicOfTheDayInCache(JSONObject picOfTheDay);

    Maybe<MetadataBasicInfo> getPicOfTheDayFromCache() throws Exception;

    void discardCurrentPicOfTheDay() throws Exception;

    void undiscardCurrentPicOfTheDay() throws Exception;

    boolean isCurrentPicOfTheDayNew() throws Exception;

    void setCurrentPicOfTheDayAsOld() throws Exception;
}
