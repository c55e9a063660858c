/*
 * Reads and writes named string profile properties on the server through the profile/properties
 * call with "get" and "set" actions. Both directions send a body shaped
 * {"data":{"properties":[...]}}, holding plain names for reading and name/value objects for
 * writing. getProperties and setProperties log failures instead of throwing them, while
 * getPropertiesSetterCompletable passes errors to its subscriber. A new SapiHandler is built from
 * the controller's configuration for every request.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import io.reactivex.Completable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PropertiesHandler {

    private static final String TAG_LOG = "PropertiesHandler";

    private Controller controller;

    public PropertiesHandler(Controller controller){
        this.controller = controller;
    }

    /**
     * Get properties chunk from the server
     * @param properties Names of requested properties
     * @return list of properties
     * @throws Exception
     */
    public HashMap<String, String> getProperties(Vector properties) throws Exception{
        HashMap<String, String> propertyList = new HashMap<String, String>();

        try {
            SapiHandler sapiHandler = getSapiHandler();

            JSONObject response = null;
            JSONObject body = null;
            JSONObject object = null;

            // A null properties vector builds no body, so the query is sent with a null body.
            if (properties != null) {
                body = new JSONObject();
                object = new JSONObject();
                JSONArray jsonProperties = new JSONArray();
                for (int i=0; i<properties.size(); i++) {
                    jsonProperties.put(properties.get(i));
                }
                object.put("properties", jsonProperties);
                body.put("data", object);
            }

            response = sapiHandler.query("profile/properties", "get", null, null, body, "POST");

            JSONObject data = response.getJSONObject("data");
            JSONArray propertyList1 = data.getJSONArray("properties");
            for(int i=0;i<propertyList1.length();i++) {
                JSONObject  property1     = propertyList1.getJSONObject(i);
                String name          = property1.has("name") ? property1.getString("name") :  null;
                String value         = property1.has("value") ? property1.getString("value") :  null;
                
                // Entries missing a name or a value are skipped rather than stored as null.
                if(name != null && value != null) {
                    propertyList.put(name, value);
                }
            }

            // The error check runs after the properties are copied, and the helper it calls always
            // throws.
            if (SapiResultError.hasError(data)){
                checkForCommonSapiErrorCodesAndThrowSapiException(data);
            }
        } catch(NotSupportedCallException nsce) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", nsce);
            return null;
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "I/O error", ioe);
            return null;
        } catch (JSONException jsone) {
            Log.error(TAG_LOG, "JSON error", jsone);
            return null;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed", e);
        }

        return propertyList;
    }

    @NonNull
    protected SapiHandler getSapiHandler() {
        Configuration configuration = controller.getConfiguration();
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Set properties chunk to the server
     * @param propertyList
     * @throws Exception
     */
    public void setProperties(HashMap<String, String> propertyList) throws Exception{

        try {
            setPropertiesRemote(propertyList);

        } catch(NotSupportedCallException nsce) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", nsce);
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "I/O error", ioe);
        } catch (JSONException jsone) {
            Log.error(TAG_LOG, "JSON error", jsone);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed", e);
        }
    }

    /**
     * Nothing is sent until subscription, and each subscription runs the request again; a second
     * run with the same map sends an empty list, because the first run emptied it.
     */
    public Completable getPropertiesSetterCompletable(HashMap<String, String> propertyList) {
        return Completable.fromAction(() -> setPropertiesRemote(propertyList));
    }

    protected void setPropertiesRemote(HashMap<String, String> propertyList) throws JSONException, IOException, SapiException {
        SapiHandler sapiHandler = getSapiHandler();

        JSONArray jsonProperties = new JSONArray();

        // Each entry is removed after it is copied, so the caller's map is empty once the loop
        // ends; {"a":"1","b":"2"} becomes two name/value objects in HashMap iteration order.
        for (Iterator<Map.Entry<String, String>> iter =propertyList.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            JSONObject property = new JSONObject();
            property.put("name", entry.getKey());
            property.put("value", entry.getValue());
            jsonProperties.put(property);
            iter.remove();
        }

        JSONObject body = new JSONObject();
        JSONObject object = new JSONObject();
        object.put("properties", jsonProperties);
        body.put("data", object);

        JSONObject result = sapiHandler.query("profile/properties", "set", null, null, body, "POST");

        if (SapiResultError.hasError(result)){
            checkForCommonSapiErrorCodesAndThrowSapiException(result);
        }
    }

    /**
     * Ignores the response contents; it always logs and throws SapiException.Unknown.
     */
    private void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject response) throws SapiException {

        Log.error(TAG_LOG, "Error in sapi call");

        SapiException exception = new SapiException.Unknown();

        throw exception;
    }
}
