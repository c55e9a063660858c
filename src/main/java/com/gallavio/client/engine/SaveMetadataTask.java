/*
 * Sends a metadata update for one item to the server. Callers create the task for an item GUID and
 * media type, add values with withField or withFields, optionally set a ResultListener, and then
 * run it. run builds a body of the form {"data": {"id": guid, key: value, ...}} and POSTs it to
 * the "save-metadata" action of "upload/<media type>". The request goes through a lazily created
 * SapiHandler. The outcome is then reported to the listener as success, a server error or an
 * exception. getId is built from the same GUID, media type and field map.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SaveMetadataTask extends BasicTask {

    /**
     * Each constant carries the JSON key its value is sent under; for example, FAVORITE is sent as
     * "favorite".
     */
    public static enum Field {
        FAVORITE("favorite"),
        NAME("name");

        private final String jsonField;

        private Field(String jsonField) {
            this.jsonField = jsonField;
        }

    }

    private static final String TAG_LOG = SaveMetadataTask.class.getSimpleName();
    private String itemGuid;
    private String itemMediaType;
    private ResultListener onResultListener;
    /**
     * Keyed by field, so a later put for the same field overwrites the earlier one and only the
     * last value is sent.
     */
    private Map<Field, Object> fields = new HashMap<SaveMetadataTask.Field, Object>();
    protected SapiHandler sapiHandler;

    public Map<Field, Object> getFields() {
        return fields;
    }

    public SaveMetadataTask(String itemGuid, String itemMediaType) {
        this.setItemGuid(itemGuid);
        this.setItemMediaType(itemMediaType);
    }

    public static SaveMetadataTask forItem(String itemGuid, String itemMediaType) {
        return new SaveMetadataTask(itemGuid, itemMediaType);
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }

    public void setItemMediaType(String itemMediaType) {
        this.itemMediaType = itemMediaType;
    }

    public String getItemMediaType() {
        return itemMediaType;
    }

    /**
     * Returns this so calls chain, as in forItem(guid, type).withField(Field.FAVORITE,
     * true).withField(Field.NAME, "x"); the boolean is stored boxed.
     */
    public SaveMetadataTask withField(Field field, boolean newValue) {
        fields.put(field, newValue);
        return this;
    }

    public SaveMetadataTask withField(Field field, String newValue) {
        fields.put(field, newValue);
        return this;
    }

    public void run() {
        saveMetadata();
    }

    private void saveMetadata() {
        JSONObject metadata = prepareMetadata();
        // No query parameters are added; the vector is passed empty.
        Vector params = new Vector();
        JSONObject jsonBody = new JSONObject();
        try {
            // The prepared inner object is wrapped under "data" here, which gives the request
            // body.
            jsonBody.put("data", metadata);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "saving metadata for item " + getItemGuid() + " fields " + fields.toString());
            }
            JSONObject result = getSapiHandler().query("upload/" + getItemMediaType(), "save-metadata", params, null, jsonBody, "POST");
            // A response carrying an error is reported through onError with the extracted error,
            // not as an exception. IOException and JSONException both go to onException.
            if (SapiResultError.hasError(result)) {
                onError(SapiResultError.extractFromSapiResponse(result));
            } else {
                onSuccess();
            }
        } catch (IOException e) {
            onException(e);
        } catch (JSONException e) {
            onException(e);
            Log.error(TAG_LOG, "error saving metadata", e);
        }
    }

    /**
     * Logs every exception even when no listener is set. The listener is optional; without one,
     * outcomes are only logged or dropped.
     */
    private void onException(Exception e) {
        Log.error(TAG_LOG, "exception during save metadata", e);
        if (onResultListener == null) {
            return;
        }
        onResultListener.onException(e);
    }

    private void onError(SapiResultError e) {
        if (onResultListener == null) {
            return;
        }
        onResultListener.onError(e);
    }

    private void onSuccess() {
        if (onResultListener == null) {
            return;
        }
        onResultListener.onSuccess();
    }

    /**
     * Puts "id" and then one entry per field, keyed by its jsonField. It returns that inner
     * object; saveMetadata adds the outer "data" wrapper.
     */
    private JSONObject prepareMetadata() {
        JSONObject jsonBody = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("id", getItemGuid());
            for (Field f : fields.keySet()) {
                data.put(f.jsonField, fields.get(f));
            }
            jsonBody.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Built on first use from the controller's configuration and its credentials provider, then
     * reused. The field is protected, so a subclass can assign its own handler before run.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(Controller.getInstance().getConfiguration(), Controller.getInstance().getConfiguration().getCredentialsProvider());
        }
        return sapiHandler;
    }

    /**
     * Example: media type "picture", GUID "g1" and FAVORITE true give
     * "SaveMetadataTask-picture-g1-favorite:true". The final substring drops the trailing "&", or
     * the trailing "-" when there are no fields. Field order follows the HashMap iteration.
     */
    public String getId() {
        StringBuffer buff = new StringBuffer(SaveMetadataTask.class.getSimpleName()).append("-");
        buff.append(getItemMediaType()).append("-");
        buff.append(getItemGuid()).append("-");
        for (Field f : fields.keySet()) {
            buff.append(f.jsonField).append(":");
            buff.append(fields.get(f)).append("&");
        }
        return buff.toString().substring(0, buff.length() - 1);
    }

    public void setOnResultListener(ResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    /**
     * Replaces the map instead of merging into it, so values added earlier with withField are
     * lost. Later withField calls write into the map passed here.
     */
    public SaveMetadataTask withFields(Map<Field, Object> fields) {
        this.fields = fields;
        return this;
    }

    /**
     * Every callback does nothing by default, so a listener overrides only those it needs.
     */
    public static class ResultListener {

        public void onSuccess() {
        }

        public void onError(SapiResultError error) {

        }

        public void onException(Exception e) {
        }
    }
}
