/*
 * Fetches the account's storage quota and trash counts from the server through a SapiHandler, and
 * caches the quota in Configuration. getAndUpdateAccountQuota queries media/get-storage-space and
 * picks a parser by whether the data has a nolimit field. It then stores the result and pushes it
 * to the AccountQuotaObserver singleton. getAccountQuotaWithoutConnection rebuilds a quota from
 * the cached values. A response flagged as an error is turned into an unknown SapiException before
 * any parsing.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;

public class AccountQuotaHandler {

    private static final String TAG_LOG = AccountQuotaHandler.class.getSimpleName();

    private SapiHandler sapiHandler;
    private Configuration configuration;

    private static final int RESPONSE_ERROR = -1;

    public AccountQuotaHandler(Configuration configuration) {
        this.sapiHandler = createSapiHandler(configuration);
        this.configuration = configuration;
    }

    /**
     * Overridable; it runs from the constructor before this.configuration is assigned, so an
     * override must use its parameter.
     */
    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }


    private AccountQuota getAccountQuotaFromServer() throws Exception {
        Vector params = new Vector();
        // Asks the server to include the soft-deleted amount in the storage data.
        params.add("softdeleted=true");

        JSONObject response = handleSapiQuery("media", "get-storage-space", params, null, null, "GET");

        // The helper always throws, so parsing below runs only for responses without an error.
        if (SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }

        if (response != null) {
            JSONObject mdata = response.getJSONObject("data");
            if (mdata != null) {
                // The presence of nolimit, not its value, selects the parser.
                if(!mdata.has("nolimit")) {
                    // response without the nolimit field
                    return oldParser(mdata);
                } else {
                    // response with the nolimit field
                    return quotaParser(mdata);
                }
            } else {
                Log.error(TAG_LOG, "Cannot find account quota in server response");
            }
        }

        // Null when the response or its data object is missing, so callers must check for it.
        return null;
    }

    public AccountQuota getAndUpdateAccountQuota() throws Exception {
        AccountQuota accountQuota = getAccountQuotaFromServer();
        // Only a parsed quota is cached and broadcast; a null result leaves the stored values as
        // they were.
        if (accountQuota != null) {
            saveAccountQuota(accountQuota);
        }
        return accountQuota;
    }


    private AccountQuota oldParser(JSONObject mdata) throws JSONException {
        // old data structure
        long quota = mdata.getLong("quota");
        long free = mdata.getLong("free");
        long softdeleted = mdata.getLong("softdeleted");
        // The old format sends free rather than used, so the deprecated constructor derives used.
        // For example, quota 1000 and free 700 give used 300.
        return new AccountQuota(quota, free, softdeleted);
    }

    private AccountQuota quotaParser(JSONObject mdata) throws JSONException {
        // new data structure
        boolean nolimit = mdata.getBoolean("nolimit");
        long used = mdata.getLong("used");
        long softdeleted = mdata.getLong("softdeleted");
        // The quota field is read only for a limited account. An unlimited one gets quota -1 and,
        // through the constructor, free -1.
        long quota = nolimit ? -1 : mdata.getLong("quota");
        return new AccountQuota(quota, used, softdeleted, nolimit);
    }

    public AccountQuota getAccountQuotaWithoutConnection() {
        // Values come from the last save or reset. After resetAccountQuota this gives quota -1,
        // used -1 and limited, so free works out to 0.
        return new AccountQuota(configuration.getOldSpaceQuota(),
                configuration.getOldSpaceUsed(),
                configuration.getOldSpaceSoftDeleted(),
                configuration.isOldSpaceIsUnlimited());
    }

    public void saveAccountQuota(AccountQuota accountQuota) {
        configuration.setOldSpaceQuota(accountQuota.getQuota());
        // The free value is still persisted, although its getter is deprecated.
        configuration.setOldSpaceFree(accountQuota.getFree());
        configuration.setOldSpaceSoftDeleted(accountQuota.getSoftdeleted());
        configuration.setOldSpaceUsed(accountQuota.getUsed());
        configuration.setOldSpaceIsUnlimited(accountQuota.isUnlimited());
        configuration.save();
        // Observers are notified only after the values have been saved.
        AccountQuotaObserver.getInstance().notify(accountQuota);
    }

    /**
     * Writes -1 sentinels and saves them, but does not notify observers.
     */
    public void resetAccountQuota() {
        configuration.setOldSpaceQuota(-1);
        configuration.setOldSpaceFree(RESPONSE_ERROR);
        configuration.setOldSpaceSoftDeleted(-1);
        configuration.setOldSpaceUsed(RESPONSE_ERROR);
        configuration.setOldSpaceIsUnlimited(false);
        configuration.save();
    }

    public void deleteAllSoftDeletedItems() throws Exception {
        // Empties the trash with a GET call that has no parameters.
        JSONObject response = handleSapiQuery("media", "emptytrash", null, null, null, "GET");

        if(SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }
        Log.error(TAG_LOG, "Empty trash response is: " + response.toString());
    }

    public int getAllTrashedItemsCount() throws Exception {
        // Runs four separate count queries in order, one per media type, and adds up whatever each
        // returns. A query that throws stops the remaining ones.
        return getTrashedItemsCount("picture") +
                getTrashedItemsCount("video") +
                getTrashedItemsCount("file") +
                getTrashedItemsCount("audio");
    }

    private int getTrashedItemsCount(String type) throws Exception {
        Vector params = new Vector();
        // Restricts the count to soft-deleted items of this type.
        params.add("onlysoftdelete=true");
        JSONObject response = handleSapiQuery("media/" + type, "count", params, null, null, "GET");

        if(SapiResultError.hasError(response)) {
            checkForCommonSapiErrorCodesAndThrowSapiException(response);
        }

        if(response != null) {

            JSONObject mdata = response.getJSONObject("data");

            if (mdata != null) {
                return mdata.getInt("count");
            } else {
                Log.error(TAG_LOG, "Cannot find deleted videos in server response");
            }
        }

        // -1 when the response or its data object is missing.
        return -1;
    }

    /**
     * Every query in this class goes through here and is forwarded to the SapiHandler with its
     * arguments unchanged.
     */
    private JSONObject handleSapiQuery(String service, String operation, Vector params, Hashtable filters,
                                       JSONObject bodyParams, String method) throws Exception {

        return sapiHandler.query(service, operation, params, filters, bodyParams, method);
    }

    /**
     * Logs the failed sapi call and always throws an unknown sapi error.
     *
     * @param response the result message from server
     * @throws SapiException always
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject response) throws SapiException {

        Log.error(TAG_LOG, "Error in sapi call");

        throw new SapiException.Unknown();

    }

}
