/*
 * Creates an album on an external service with one POST to the externalservice/album resource,
 * command create-album, through SapiHandler. The body has the form {"data": {"servicename": ...,
 * "attributes": [...], "albumprivacy": ...}}, with the privacy included only when present. run
 * records success or failure in hadErrors, then passes that flag and the parsed response to the
 * listener. The listener receives a null response when the request was never sent or threw.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.services.Service;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CreateExternalServiceAlbumTask extends BasicTask {
    private final String TAG_LOG = CreateExternalServiceAlbumTask.class.getSimpleName();
    private CreateExternalServiceAlbumController.AlbumCreationListener listener;
    private String albumPrivacy = null;
    private HashMap<String, String> albumAttributes;
    private Service service;
    private SapiHandler sapiHandler;
    /**
     * Holds the outcome of the latest run; false before run is called.
     */
    private boolean hadErrors = false;

    public CreateExternalServiceAlbumTask(String privacy, HashMap<String, String> attrMap,
                                          CreateExternalServiceAlbumController.AlbumCreationListener listener,
                                          Service service, Configuration configuration) {
        this.albumPrivacy = privacy;
        this.albumAttributes = attrMap;
        this.listener = listener;
        this.service = service;
        // The handler is built from the configuration and its credentials provider; setSapiHandler
        // lets a subclass replace it.
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    public boolean hadErrors() {
        return hadErrors;
    }

    @Override
    public void run() {
        JSONObject root = null;
        try {
            JSONObject data = new JSONObject();
            JSONObject infotask = new JSONObject();
            // An empty service name, no attributes, or a service without album attributes each set
            // hadErrors, and the listener at the end is still called.
            if (!service.getServiceName().equals("")) {
                infotask.put("servicename", service.getServiceName());
                if (albumAttributes != null && !albumAttributes.isEmpty()) {
                    // Only checks that the service declares some album attributes; the supplied
                    // keys are not matched against that list.
                    if (service.getAlbumAttributes().size() > 0) {
                        // Each attribute becomes its own one-key object: {title=Trip, place=Rome}
                        // yields [{"title":"Trip"},{"place":"Rome"}], in HashMap iteration order
                        // rather than insertion order.
                        JSONArray jsArray = new JSONArray();
                        Set<Map.Entry<String, String>> attrSet = albumAttributes.entrySet();
                        for (Map.Entry<String, String> attr : attrSet) {
                            JSONObject param = new JSONObject();
                            param.put(attr.getKey(), attr.getValue());
                            jsArray.put(param);
                        }
                        infotask.put("attributes", jsArray);

                        // add the privacy only if specified
                        if (albumPrivacy != null && !albumPrivacy.equals("")) {
                            infotask.put("albumprivacy", albumPrivacy);
                        }

                        // The task fields are nested under a top-level data key.
                        data.put("data", infotask);

                        // No extra arguments or headers are sent.
                        root = handleSapiQuery(
                                "externalservice/album", "create-album",
                                null, null, data, "POST");
                        // Success needs a response that exists and has no error key; a response
                        // with an error is still passed to the listener, which ignores it because
                        // hadErrors is true.
                        if (root != null && !root.has("error")) {
                            if (Log.isLoggable(Log.INFO)) {
                                Log.info(TAG_LOG, "Success creating an album on "
                                        + service.getDisplayName());
                            }
                            hadErrors = false;
                        } else {
                            if (Log.isLoggable(Log.ERROR)) {
                                Log.error(TAG_LOG, "Failed to create album on "
                                        + service.getDisplayName());
                            }
                            hadErrors = true;
                        }
                    } else {
                        hadErrors = true;
                    }
                } else {
                    hadErrors = true;
                }
            } else {
                hadErrors = true;
            }
        } catch (JSONException je) {
            hadErrors = true;
            Log.error(TAG_LOG, "Error on JSON parsing", je);
        } catch (NotSupportedCallException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Error on call ", e);
        } catch (IOException e) {
            hadErrors = true;
            Log.error(TAG_LOG, "Generic error", e);
        }
        // Reached on success and on every caught failure, so the controller's progress dialog gets
        // dismissed in both cases.
        if (listener != null) {
            listener.finishedCreation(hadErrors, root);
        }
    }


    /**
     * Thin protected wrapper so the query can be overridden; it passes every argument straight to
     * SapiHandler.
     */
    protected JSONObject handleSapiQuery(final String resource,
                                         final String command,
                                         final Vector args,
                                         final Hashtable headers,
                                         final JSONObject body,
                                         final String method)
            throws NotSupportedCallException, JSONException, IOException {

        return sapiHandler.query(resource, command, args, headers, body, method);
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    @Override
    public String getId() {
        // Produces, for example, "CreateExternalServiceAlbumTask photos " with a trailing space.
        return (new StringBuffer("CreateExternalServiceAlbumTask "))
                .append(service.getServiceName()).append(' ').toString();
    }
}
