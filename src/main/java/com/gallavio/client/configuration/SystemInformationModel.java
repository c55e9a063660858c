/*
 * Wraps the server's system information JSON and exposes typed reads, with defaults, of login
 * fields, version, montage reporting URLs, features, brand and country settings. The wrapped
 * object may be null; every accessor checks that first and returns an empty list, false, an empty
 * string, null or SAPI_VERSION_UNKNOWN instead of failing. Instances are made only through
 * fromJSON and hold the object without changing it.
 */
package com.gallavio.client.configuration;

import android.support.annotation.Nullable;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemInformationModel {

    private static final String TAG_LOG = SystemInformationModel.class.getSimpleName();

    private static final String LOGININFO = "logininfo";
    private static final String LOGINFIELDS = "loginfields";
    private static final String BRANDID = "brand-id";
    private static final String MONTAGE_REPORTING_URLS = "montages.reporting.urls";

    public final static String SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN";

    /**
     * The system information JSON object
     */
    private JSONObject jsonObject = null;

    private SystemInformationModel(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Instantiate a SystemInformationModel from the given JSONObject
     *
     * @param json the JSONObject with the system information
     * @return the SystemInformationModel instance
     */
    public static SystemInformationModel fromJSON(JSONObject json) {
        return new SystemInformationModel(json);
    }

    /**
     * Reads logininfo.loginfields as strings; a missing object or array yields an empty list, and
     * each element goes through optString.
     */
    public List<String> getLoginFields(){

        List<String> ret = new ArrayList<>();

        if(jsonObject == null){
            return ret;
        }

        JSONObject loginInfo = jsonObject.optJSONObject(LOGININFO);
        if(loginInfo == null) {
            return ret;
        }

        JSONArray loginFields = loginInfo.optJSONArray(LOGINFIELDS);
        if(loginFields == null){
            return ret;
        }

        for (int i = 0; i < loginFields.length(); i++) {
            ret.add(loginFields.optString(i));
        }

        return ret;
    }

    public String getSapiVersion() {

        if(jsonObject == null){
            return SAPI_VERSION_UNKNOWN;
        }

        String rawRevision = jsonObject.optString("sapiversion");

        // A missing key reads as empty through optString and so also maps to SAPI_VERSION_UNKNOWN.
        if(StringUtil.isNullOrEmpty(rawRevision)){
            return SAPI_VERSION_UNKNOWN;
        }

        //chopping off build numbers
        int ind = rawRevision.lastIndexOf("-");
        // Removes the text after the last hyphen, so "5.2.1-37" becomes "5.2.1"; a value with no
        // hyphen is returned unchanged.
        return ind >= 0 ? rawRevision.substring(0, ind) : rawRevision;
    }

    /**
     * get the list of montage reporting urls.
     * @return a list of urls as string
     */
    public List<String> getMontagesReportingUrls() {
        // Any exception during extraction is logged and replaced by Collections.emptyList(), which
        // is immutable, unlike the ArrayList returned on success.
        List<String> montagesReportingUrls;
        try {
            montagesReportingUrls = extractMontagesUrls();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while extracting montage reporting urls.", e);
            montagesReportingUrls = Collections.emptyList();
        }
        return montagesReportingUrls;
    }

    /**
     * Extract montage reporting urls from the system information json.
     * @return the list of montages
     */
    private List<String> extractMontagesUrls() throws JSONException {
        ArrayList<String> montagesReportingUrls = new ArrayList<>();
        if (this.jsonObject == null) {
            return montagesReportingUrls;
        }
        // get urls value and split with a comma
        String montages = this.jsonObject.optString(MONTAGE_REPORTING_URLS);
        // The dotted name is one literal key, not a path; optString gives "" when it is missing,
        // which means no URLs.
        if (montages.equals("")) {
            return montagesReportingUrls;
        }
        // Splits on commas without trimming: "a,b" gives [a, b], "a, b" keeps the space in " b",
        // and String.split drops trailing empty pieces, as in "a,,".
        String[] montagesArray = montages.split(",");
        for (String montageUrl : montagesArray) {
            montagesReportingUrls.add(montageUrl);
        }

        return montagesReportingUrls;
    }

    /**
     * Returns true if the Face Detection is enabled.
     */
    @Deprecated
    public boolean isFaceDetectionEnabled() {
        if(jsonObject == null){
            return false;
        }
        return jsonObject.optBoolean("face-recognition.enable", false);
    }

    /**
     * Returns the set of features available for this user.
     *
     * @return the Set of features provided.
     */
    public List<String> getFeatures() {
        List<String> featuresList = new ArrayList<>();
        if (jsonObject == null) {
            return featuresList;
        }
        try {
            // getJSONArray throws when "features" is missing or not an array, and the catch turns
            // that into an empty list; if getString fails partway, the entries read before it are
            // kept.
            JSONArray array = jsonObject.getJSONArray("features");

            for (int i = 0; i < array.length(); i++) {
                featuresList.add(array.getString(i));
            }

        } catch (JSONException e) { /* turn exception into empty list */ }

        return featuresList;
    }

    @Nullable
    public String getBrandId() {
        // Null without JSON, and an empty string when the key is absent, since optString defaults
        // to "".
        return jsonObject != null ? jsonObject.optString(BRANDID) : null;
    }

    public final static String UNIQUE_COUNTRY_CODE = "unique-country-code";
    /**
     * True only when unique-country-code is present and non-empty; getSingleCountryCode relies on
     * this check and returns "" otherwise.
     */
    public boolean isSingleCountryEnvironment() {
        if(jsonObject == null){
            return false;
        }
        return !StringUtil.isNullOrEmpty(
                jsonObject.optString(UNIQUE_COUNTRY_CODE, ""));
    }
    public String getSingleCountryCode() {
        if(!isSingleCountryEnvironment()) {
            return "";
        } else {
            return jsonObject.optString(UNIQUE_COUNTRY_CODE, "");
        }
    }

}
