package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONObject;

/**
 * The picture of the day the server picks among the user's items, and its import into the
 * user's account.
 */
public interface IPicOfTheDaySapiManager {

    /**
     * The item metadata (id, mediatype, userid, creationdate, thumbnails, origin...).
     */
    JSONObject getPicOfTheDay() throws Exception;

    /**
     * The metadata of the imported item, or null when the import failed.
     */
    JSONObject importPicOfTheDay();
}
