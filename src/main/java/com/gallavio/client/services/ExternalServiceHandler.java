/*
 * Wraps the server's external-service API calls and the background tasks that share media to those
 * services. The synchronous methods build a query and send it through handleSapiQuery, which
 * creates a fresh SapiHandler from the configuration on each call. They turn the JSON reply, or
 * its failure, into a result or an exception. Sharing and label-share removal are instead queued
 * as SendTask and RemoveLabelShareTask on the TaskExecutor, using the priority and type given at
 * construction. SendTask retries once after a service refresh and reports through the listener,
 * notifications and the bus; both tasks store label changes in the labels table through
 * updateLabelSetId and updateLabelCollaborativeFlag.
 */
package com.gallavio.client.services;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The handler itself holds no per-request state; each queued task carries its own error fields, so
 * several queued tasks never share hadErrors or lastErrorCode.
 */
public class ExternalServiceHandler {

    private static final String TAG_LOG = "ExternalServiceHandler";

    /**
     * ERROR_CODE_NONE means no error was recorded. The 1000-series codes are what the tasks store
     * in lastErrorCode, set from a server error code in the reply or from an IOException, then
     * handed to the listener and turned into localized detail text.
     */
    public static final int ERROR_CODE_NONE                    = -1;
    public static final int ERROR_CODE_GENERIC                 = 1000;
    public static final int ERROR_CODE_NETWORK                 = 1001;
    public static final int ERROR_CODE_SERVICE_NOT_AVAILABLE   = 1002;
    public static final int ERROR_CODE_NOT_AUTHORIZED          = 1003;
    public static final int ERROR_CODE_UPLOAD_LIMIT_REACHED    = 1004;
    public static final int ERROR_CODE_ALBUM_DOES_NOT_EXIST    = 1005;

    private Controller controller;
    private Configuration configuration;
    private Localization localization;
    private TaskExecutor taskExecutor;
    /**
     * Both values are passed unchanged to every scheduleTaskWithPriority call, so send tasks and
     * remove-label tasks queue with the same priority and type.
     */
    private int sendToTaskPriority;
    private final int sendToTaskType;

    public ExternalServiceHandler(Controller controller, TaskExecutor taskExecutor,
                                  int sendToTaskPriority, int sendToTaskType) {
        this.controller = controller;
        // Configuration and localization are read once here; the controller itself is kept for the
        // external services refresh and for the labels table used later.
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.taskExecutor = taskExecutor;
        
        this.sendToTaskPriority = sendToTaskPriority;
        this.sendToTaskType = sendToTaskType;

    }

    /**
     * Listener interface used to be notified of events from
     * the ServiceHandler, such as task completions.
     */
    public static interface SendToServiceListener {

        /**
         * Notifies that a "send to service" operation is going to begin.
         * This should be used to notify the users that the operation is
         * underway.
         */
        void sendToServiceStarted(RefreshablePlugin source, Vector<Long> ids);
        
        /**
         * Notifies the completion of a "send to service" operation.
         *
         * @param ids the ids that were sent
         * @param hadErrors whether the operation had errors
         * @param lastErrorCode the error code for the last error that occurred or ERROR_CODE_NONE
         * @param scheduledForReschedule whether the task has been scheduled for reschedule
         * @param taskCancelled whether the task has been cancelled
         * @param service the service that is involved
         */
        void sendToServiceCompleted(RefreshablePlugin source, Vector<Long> ids, boolean hadErrors, int lastErrorCode, 
                                    boolean scheduledForReschedule, boolean taskCancelled, Service service);

    }

    /**
     * Shares a media item to an external service.
     */
    public void sendToService(Vector<Long> ids, Vector<String> guids, Service service,
                              Album album, Vector itemattributes, String privacy, Vector recipients,
                              boolean allowReschedule, RefreshablePlugin refreshablePlugin, SendToServiceListener listener,
                              Label label) {
        // Same as the full overload, with a null custom description.
        sendToService(ids, guids, service, album, itemattributes, privacy, recipients,
                      allowReschedule, refreshablePlugin, listener, label, null);
    }

    /**
     * Shares a media item to an external service with the option to provide a
     * custom description.
     *
     * @param customDescription custom description to use (may be {@code null})
     */
    public void sendToService(Vector<Long> ids, Vector<String> guids, Service service,
                              Album album, Vector itemattributes, String privacy, Vector recipients,
                              boolean allowReschedule, RefreshablePlugin refreshablePlugin, SendToServiceListener listener,
                              Label label, String customDescription) {


        // Without a provider, getNextSuggestedRescheduleTime never suggests a time; with one, only
        // network and service-unavailable failures get a suggested time.
        RescheduleStrategyProvider rescheduleStrategyProvider = (allowReschedule ?  new DefaultRescheduleStrategyProvider() : null);

        // The task keeps the caller's ids and guids vectors themselves, not copies. When the
        // service can't export several items at once, sendItems removes sent entries from both, so
        // the caller sees them shrink. Index i of guids must belong to index i of ids, since both
        // are removed at the same index.
        SendTask sendTask = new SendTask(ids, guids, service, album, itemattributes, privacy, recipients,
            rescheduleStrategyProvider, refreshablePlugin, listener, label, customDescription);

        // Returns at once; the send runs later on the executor, so results arrive only through the
        // listener and notifications.
        taskExecutor.scheduleTaskWithPriority(sendTask, sendToTaskPriority, sendToTaskType);    
    }

    public void removeLabelFromShare(Label label, SourcePlugin sourcePlugin) {
        
        // Failures are reported by the task's own notifications and a LabelChangeMessage on the
        // bus, never to this caller.
        RemoveLabelShareTask removeLabelShareTask = new RemoveLabelShareTask(label, sourcePlugin);
        taskExecutor.scheduleTaskWithPriority(removeLabelShareTask, sendToTaskPriority, sendToTaskType);    
    }

    /**
     * Get the current albums for a given service
     */
    public Vector<Album> getServiceAlbums(Service service) throws IOException {
        // Result contract: null when the reply has no data object, an empty vector when the albums
        // array is empty, and an IOException for any failure, including a parse error.
        Vector<Album> resultList = new Vector<Album>();

        try {
            Vector uriParams = new Vector();
            // The service name is the only query parameter, sent as servicename=<name>.
            uriParams.addElement("servicename=" + service.getServiceName());

            JSONObject jsonResponse = handleSapiQuery(
                "externalservice/album", "get-albums", uriParams, null, null, "GET");

            // Tests for the "data" key itself, not for the word anywhere in the response.
            if(jsonResponse.has("data")) {
                JSONObject jsonData = jsonResponse.getJSONObject("data");

                
                if(jsonData != null) {
                    JSONArray jsonAlbums = jsonData.getJSONArray("albums");
            
                    for( int k=0; k<jsonAlbums.length(); k++) {
                        JSONObject jsonAlbum = jsonAlbums.getJSONObject(k);
                        // Each album field is optional: a missing key yields null rather than an
                        // error, so an Album may get a null id, name or privacy.
                        String id       = jsonAlbum.has("albumid") ? jsonAlbum.getString("albumid") : null;
                        String name     = jsonAlbum.has("name") ? jsonAlbum.getString("name") : null;
                        String privacy  = jsonAlbum.has("privacy") ? jsonAlbum.getString("privacy") : null;
                        
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found album: " + name + " with provacy: " + privacy);
                        }
                        resultList.add(new Album(id, name, privacy));
                    }

                } else {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                    }
                    // Returning null here, not an empty vector, keeps "no album support"
                    // distinguishable from "no albums" for the caller.
                    resultList = null;
                }
            } else {
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Service doesn't suppport albums: " + service.getServiceName());
                }
                resultList = null;
            }
        } catch (Throwable t) {
            // Every failure, whatever its type, becomes an IOException carrying only this message;
            // the original exception is only logged.
            String msg = "Failed to get albums for service: " + service.getServiceName();
            Log.error(TAG_LOG, msg, t);
            throw new IOException(msg);
        }

        return resultList;
    }


    /**
     * Gets the complete list of services, with information on whether
     * the services are active or not
     */
    public Vector<Service> getAllServices() throws IOException {
        Vector<Service> resultList = new Vector<Service>();

        try {
            Vector uriParams = new Vector();
            // Tablets ask for the desktop variant of the service list and every other device asks
            // for mobile.
            boolean isTablet = configuration.getDeviceInfo().isTablet();
            uriParams.addElement("devicetype=" + (isTablet ? "desktop" : "mobile"));

            JSONObject jsonResponse = handleSapiQuery(
                "externalservice", "get", uriParams, null, null, "GET");

            JSONObject jsonData = jsonResponse.getJSONObject("data");

            
            // A null data object gives an empty list, not null, unlike getServiceAlbums.
            if(jsonData != null) {
                JSONArray jsonServices = jsonData.getJSONArray("services");
            
                for( int k=0; k<jsonServices.length(); k++) {
                    JSONObject jsonService = jsonServices.getJSONObject(k);
                    // Each entry is parsed by ExternalServiceUtils.createServiceFromJSON; if one
                    // entry makes it throw, the whole call fails through the catch below.
                    Service service = ExternalServiceUtils.createServiceFromJSON(jsonService);
                    resultList.add(service);
                }
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to retrieve services", t);
            throw new IOException("Failed to retrieve services");
        }

        // The list keeps the server's order of services.
        return resultList;
    }


    /**
     * Gets the service information for the specified service, with
     * information on whether the service is active or not
     */
    public Service getService(String serviceName) throws IOException {
        // Checked before the try block, so a null or empty name surfaces as
        // IllegalArgumentException, not as the IOException used for every other failure.
        if(StringUtil.isNullOrEmpty(serviceName)) {
            throw new IllegalArgumentException("Service name mus tno be null nor empty");
        }

        try {
            Vector uriParams = new Vector();
            boolean isTablet = configuration.getDeviceInfo().isTablet();
            String devicetype = isTablet ? "desktop" : "mobile"; 

            uriParams.addElement("servicename=" + serviceName);
            uriParams.addElement("devicetype=" + devicetype);

            JSONObject jsonResponse = handleSapiQuery(
                "externalservice", "get", uriParams, null, null, "GET");

            JSONObject jsonData = jsonResponse.getJSONObject("data");

            
            // Unlike getAllServices, the data object here is the single service record itself,
            // requested with both servicename and devicetype.
            if(jsonData != null) {
                return ExternalServiceUtils.createServiceFromJSON(jsonData);
            } else {
                String msg = "Failed to retrieve service";
                Log.error(TAG_LOG, msg);
                // This IOException is caught by the catch below and replaced by a new one with the
                // same message, so the failure is logged twice.
                throw new IOException(msg);
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to retrieve service", t);
            throw new IOException("Failed to retrieve service");
        }
    }


    /**
     * Execute the SAPI call
     */
    protected JSONObject handleSapiQuery(String resource, String action, Vector queryParams,
                                         Hashtable params, JSONObject jsonBody, String httpMethod)
    throws NotSupportedCallException, JSONException, IOException {

        // A new SapiHandler is built for every query from the configuration and its credentials
        // provider; no handler is cached between calls.
        SapiHandler sapiHandler = createSapiHandler();

        // Checked exceptions pass straight through; each caller maps them to its own result or
        // exception.
        return sapiHandler.query(resource, action, queryParams, params, jsonBody, httpMethod);
    }


    /**
     * Protected, so a subclass can return a different SapiHandler to handleSapiQuery.
     */
    protected SapiHandler createSapiHandler() {
        SapiHandler sapiHandler = new SapiHandler(configuration,
                                    configuration.getCredentialsProvider());
        return sapiHandler;
    }

    public void updateServiceToken(JSONObject jsonToken)
    throws com.gallavio.sapisync.SapiException {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating service token");
        }

        try {
            // The token object is sent as-is under a data key; this method doesn't inspect its
            // fields.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("data", jsonToken);

            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Update request: " + jsonBody.toString());
            }

            JSONObject jsonResponse =  handleSapiQuery(
                    "externalservice/authorization", "save", 
                    null, null, jsonBody, "POST");

            // Check for errors in the SAPI response
            if(SapiResultError.hasError(jsonResponse)) {
                // An error inside an otherwise readable reply becomes a SapiException with the
                // server's code, message and cause. Transport and parse failures are mapped to
                // fixed SapiException subtypes in the catches below.
                SapiResultError err = SapiResultError.extractFromSapiResponse(jsonResponse);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed update item name", e);
            // Any IOException reaching this catch is reported as NoConnection, whatever its cause;
            // the original is only logged.
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Failed update item name", e);
            throw new SapiException.Unknown();
        }
    }

    public void revokeServiceAuthorization(Service service)
    throws com.gallavio.sapisync.SapiException {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Revoking service authorization");
        }
        try {

            // The service name becomes part of the resource path: service x gives
            // externalservice/x with action revoke, and no body is sent.
            JSONObject jsonResponse = handleSapiQuery(
                    "externalservice/" + service.getServiceName(), "revoke", 
                    null, null, null, "POST");

            // Check for errors in the SAPI response
            if(SapiResultError.hasError(jsonResponse)) {
                SapiResultError err = SapiResultError.extractFromSapiResponse(jsonResponse);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Failed to revoke service authorization", e);
            throw new SapiException.Unknown();
        }
    }

    public void activateImport(Service service)
        throws com.gallavio.sapisync.SapiException, IOException {

        Log.info(TAG_LOG, () -> "Activating import for service " + service.getServiceName());
        try {
            // Same path pattern as revoke, with an /import suffix: service x gives
            // externalservice/x/import with action activate.
            JSONObject jsonResponse =
                handleSapiQuery("externalservice/" + service.getServiceName() + "/import",
                                "activate",
                                null, null, null, "POST");

            // Check for errors in the SAPI response
            if(SapiResultError.hasError(jsonResponse)) {
                SapiResultError err = SapiResultError.extractFromSapiResponse(jsonResponse);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, () -> "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            Log.error(TAG_LOG, () -> "Failed to activate import for service " + service.getServiceName(), e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            Log.error(TAG_LOG, () -> "Failed to activate import for service " + service.getServiceName(), e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Failed to activate import for service " + service.getServiceName(), e);
            throw new SapiException.Unknown();
        } catch (SapiException e) {
            // Only reached by a SapiException thrown inside the try, that is, the one built from
            // the reply; exceptions thrown from the sibling catch blocks above aren't caught here.
            // For code EXT-SRV-1015 the service is fetched again, and if its import status is
            // importing, the error is logged and swallowed, so activating an import that is
            // already running succeeds. That extra getService call can itself throw IOException,
            // which is why this method declares it.
            if (e.getCode().equals("EXT-SRV-1015") &&
                    getService(service.getServiceName()).getImportStatus().equals("importing")) {
                Log.error(TAG_LOG, () -> "Server response says it is already importing. Do not propagate the exception", e);
            } else {
                throw e;
            }
        }
    }

    public void deactivateImport(Service service)
    throws com.gallavio.sapisync.SapiException {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deactivating import for service " + service.getServiceName());
        }
        try {
            JSONObject jsonResponse =
                handleSapiQuery("externalservice/" + service.getServiceName() + "/import",
                                "deactivate",
                                null, null, null, "POST");

            // Check for errors in the SAPI response
            if(SapiResultError.hasError(jsonResponse)) {
                // Unlike activateImport, there is no already-in-state exception here: every error
                // from the reply reaches the caller as a SapiException.
                SapiResultError err = SapiResultError.extractFromSapiResponse(jsonResponse);
                throw new SapiException(err.getCode(), err.getMessage(), err.getCause());
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (PaymentRequiredException e) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), e);
            throw new SapiException.PaymentRequired();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Failed to deactivate import for service " + service.getServiceName(), e);
            throw new SapiException.Unknown();
        }
    }

    /**
     * The task used to queue items for sending, to enforce
     * handling of serial send-to-service requests.
     */
    private class SendTask extends BasicTask {

        /**
         * hadErrors and lastErrorCode are shared between run, both sendItems methods, the refresh
         * callback, notifyCompletion and getNextSuggestedRescheduleTime. Together they hold the
         * outcome of the latest attempt.
         */
        private boolean hadErrors;
        private int lastErrorCode;
        /**
         * Collects the ids confirmed as sent and is what the listener receives on completion; it
         * is replaced at the start of each run.
         */
        private Vector<Long> sentItemsIds;
        private Vector<Long> ids;
        private Vector<String> guids;
        private Service service;
        private Album album;
        private Vector itemattributes;
        private String privacy;
        private Vector recipients;
        private RefreshablePlugin refreshablePlugin;
        private SendToServiceListener listener;
        private final RescheduleStrategyProvider rescheduleStrategyProvider;
        /**
         * A non-null label makes the task send all items in one request. The label's set id may be
         * read from or written to the label.
         */
        private Label label;
        /**
         * Only used for the mail service, where it is passed to MessageBody for the landing page
         * and the message text.
         */
        private String description;

        public SendTask(Vector<Long> ids, Vector<String> guids, Service service, Album album, 
                        Vector itemattributes, String privacy, Vector recipients, RescheduleStrategyProvider rescheduleStrategyProvider,
                        RefreshablePlugin refreshablePlugin, SendToServiceListener listener, Label label, String description) {
            this.ids = ids;
            this.guids = guids;
            this.service = service;
            this.album = album;
            this.itemattributes = itemattributes;
            this.privacy = privacy;
            this.recipients = recipients;
            this.refreshablePlugin = refreshablePlugin;
            this.listener = listener;
            this.rescheduleStrategyProvider= rescheduleStrategyProvider;
            this.label = label;
            this.description = description;
        }

        /**
         * Each run starts from a clean outcome: errors cleared, lastErrorCode back to NONE and a
         * new sentItemsIds, so a rescheduled run reports only its own sends.
         */
        @Override
        public void run() {
            boolean refreshRequested = false; 
            hadErrors = false;
            lastErrorCode = ERROR_CODE_NONE;
            
            sentItemsIds = new Vector<Long>();//Reset the list of sent items
            Log.debug(TAG_LOG, "Reset list of sent items");

            // If we're at initial check we can't do much now
            if(configuration.isCredentialsCheckPending()) {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "User is not logged in, giving up");
                }
                // Giving up here notifies neither the listener nor the user. Because no error code
                // is recorded, getNextSuggestedRescheduleTime reports nothing and returns -1.
                return;
            }

            // send items to service
            sendItems();

            // Any failure triggers one refresh of all services, and the retry runs inside
            // onRefreshCompleted whatever its success flag. Only a clean retry notifies completion
            // there. A failed retry just ensures lastErrorCode isn't NONE, which leaves the
            // failure report to getNextSuggestedRescheduleTime. In single-item mode the retry
            // resends only the items still left in guids.
            if(hadErrors) {
                ExternalServices.RefreshListener refreshListener = new ExternalServices.RefreshListener() {
                    public void onRefreshStarted() {
                    }

                    public void onRefreshCompleted(boolean success) {
                        hadErrors = false; //initialize errors
                        sendItems();//retry
                        if(hadErrors) {
                            if(lastErrorCode == ERROR_CODE_NONE) {
                                lastErrorCode = ERROR_CODE_GENERIC;
                            }
                        } else {
                            //everything went fine -> notify everyone we have completed sending the items
                            Log.debug(TAG_LOG, "Notifying good completion after refresh of service cache");
                            notifyCompletion();
                        }
                    }
                };

                // refreshRequested is set right after the request, whether or not the callback has
                // run yet, so the block below is skipped and the outcome is left to the callback.
                controller.getExternalServices().refreshAllServices(refreshListener);
                refreshRequested = true;
            }

            if(!refreshRequested) {
                if(hadErrors) {
                    if(lastErrorCode == ERROR_CODE_NONE) {
                        lastErrorCode = ERROR_CODE_GENERIC;
                    }
                } else {
                    //everything went fine -> notify everyone we have completed sending the items
                    Log.debug(TAG_LOG, "Notifying good completion");
                    notifyCompletion();
                }
            }
        }


        private boolean isLabelSharing() {
            return label != null;
        }

        /** 
         * Try to send items. If something goes wrong, sets error variables or return normally
         * if no error occured.
         */
        private void sendItems() {
            // Called once per attempt, so the listener gets a start notice again on the retry. In
            // single-item mode the listener receives the same ids vector that shrinks as items are
            // sent.
            notifyStart();

            // The task sends one request per item when the service can't take several at once and
            // no label is involved; otherwise it sends one request for all guids.
            if(!service.getSupportExportMultiple() && !isLabelSharing()) {
                // The loop walks from the last index down, so removing index i-1 never shifts an
                // entry not yet visited. Example: guids a,b,c with ids 1,2,3 where only b fails; c
                // and a are removed, sentItemsIds becomes 3,1, and guid b with id 2 remains.
                int i = guids.size();
                while(i > 0) {
                    String itemGuid = guids.get(i - 1);
                    Vector<String> singleItemList = new Vector<String>();
                    singleItemList.addElement(itemGuid);

                    // hadErrors is cleared for each item so that item's own result decides whether
                    // it is removed, then OR-ed back with earlier results so one failure marks the
                    // whole attempt failed. lastErrorCode is not reset per item, so it holds the
                    // most recent code any item set.
                    boolean previousErrors = hadErrors;
                    hadErrors = false;
                    sendItems(singleItemList);
                    if(!hadErrors) {
                        // Only items whose own send succeeded leave guids and ids.
                        // Whatever stays behind is what the retry after the service refresh sends
                        // again.
                        guids.remove(i - 1);
                        sentItemsIds.add(ids.remove(i - 1));
                    }
                    hadErrors = hadErrors || previousErrors;
                    i--;
                }
            } else {
                // ids are not removed in this mode, so a retry after the refresh resends every
                // guid.
                sendItems(guids);
                // Every id is recorded as sent in one step, only when the request succeeded. The
                // outcome of the request is carried by hadErrors and lastErrorCode.
                if(!hadErrors) {
                    sentItemsIds.addAll(ids);
                }
            }
        }
        

        /** 
         * Try to send items. If something goes wrong, sets error variables or return normally
         * if no error occured.
         */
        private void sendItems(Vector<String> items) {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Sending " + items + " items to service: " + service.getServiceName());
            }

            try {
                // Handle the body separately for Mail
                boolean mail = service.getServiceName().equals("mail");
                // body and mediaSetResponse are only filled for the mail service when the label
                // hasn't been shared before; the set id and mail description choices below depend
                // on that.
                MediaSetLandingPageResponse mediaSetResponse = null;
                MessageBody body = null;

                // In case we are sharing via a old named label, the share is already there, we just need to
                // add the album
                boolean linkLabelShare = (label != null && label.haveBeenShared());

                // For mail, MessageBody first creates the landing page for these items, with the
                // label and description. Its set id is used below when the service supports a
                // set_id attribute.
                if (mail && !linkLabelShare) {
                    body = new MessageBody(refreshablePlugin, controller);
                    mediaSetResponse = body.getLandingPageResponse(items, label, description);
                }

                JSONObject jsonBody = new JSONObject();
                JSONObject jsonData = new JSONObject();
                jsonData.put("servicename", service.getServiceName());

                // A mail service that supports set_id shares by set, so album, item list and
                // privacy are left out; every other case sends them.
                if(!mail || !service.getSupportedItemAttributes().contains("set_id")) {
                    if (album != null) {
                        jsonData.put("albumid", album.getId());
                    }

                    JSONArray items_array = new JSONArray();
                    for(String item : items) {
                        try {
                            // Item guids are sent as integers. A guid that doesn't parse is logged
                            // and skipped, so the request still goes out with the rest, possibly
                            // with an empty items array.
                            int id = Integer.parseInt(item);
                            items_array.put(id);
                        } catch( Exception e) {
                            Log.error(TAG_LOG, "Invalid item id during sharing " + item, e);
                            continue;
                        }
                        
                    }
                    jsonData.put("items", items_array);

                    if (service.getHasPrivacy()) {
                        jsonData.put("itemprivacy", privacy);
                    }
                }

                JSONArray jsonItemAttributes = new JSONArray();
                JSONObject jsonItemAttribute = new JSONObject();
                String attrValue;
                // itemattributes is positional: value i belongs to the service's supported
                // attribute i, so both lists must be in the same order and itemattributes must not
                // be longer. Empty strings mean "not set" and are skipped.
                for (int i = 0; i < itemattributes.size(); i++) {
                    attrValue = (String) itemattributes.get(i); 
                    if (!"".equals(attrValue)) {
                        String attrName = service.getSupportedItemAttributes().get(i);
                        // && binds tighter than ||, so this branch runs for a mail service that
                        // supports set_id, or for any label that was already shared. In it, set_id
                        // comes from the label if the label was shared; otherwise it comes from
                        // the new landing page, and that id is also stored on the label. Other
                        // attributes keep their given value.
                        if (mail && service.getSupportedItemAttributes().contains("set_id")
                                || label != null && label.haveBeenShared()) {
                            if (attrName.equals("set_id")) {
                                String setIdValue;
                                if (label != null && label.haveBeenShared()) {
                                    setIdValue = String.valueOf(label.getSetId());
                                } else {
                                    setIdValue = mediaSetResponse.getSetId();
                                    if (label != null) {
                                        label.setSetId(Long.valueOf(setIdValue));
                                    }
                                }
                                jsonItemAttribute.put(attrName, setIdValue);
                            } else {
                                jsonItemAttribute.put(attrName, attrValue);
                            }
                        } else if(mail && attrName.equals("description")) {
                            // For mail, the description is rebuilt by MessageBody instead of using
                            // the given value; when there is no body, which happens for an already
                            // shared label, null is put.
                            jsonItemAttribute.put(attrName, body != null ? body.makeMessageForItems(items, label, description) : null);
                        } else if (attrName.equals("tags")) {
                            // Tags are split on single spaces or commas: "sun, sea" gives sun, an
                            // empty string and sea, while a value made only of commas gives no
                            // tags, and then the key is omitted.
                            String[] words = attrValue.split("[ ,]");
                            JSONArray jsonTags = new JSONArray();
                            if ( words != null ) {
                                for(int j=0; j<words.length; j++) {
                                    jsonTags.put(words[j]);
                                }
                            }
                            if ( jsonTags.length() > 0) {
                                jsonItemAttribute.put("tags", jsonTags);
                            }
                        } else {
                            jsonItemAttribute.put(attrName, attrValue);
                        }
                    }
                }
                // All attribute pairs go in one object wrapped in a one-element array, so
                // itemattributes is sent even when no attribute was set.
                jsonItemAttributes.put(jsonItemAttribute);
                if(jsonItemAttributes.length() > 0) {
                    jsonData.put("itemattributes", jsonItemAttributes);
                }

                // recipients may be null, and the key is omitted when there are none. Entries must
                // be Strings, or the cast throws and fails this request through the catch below.
                JSONArray jsonRecipients = new JSONArray();
                if(recipients != null) {
                    for(int i=0; i<recipients.size(); i++) {
                        jsonRecipients.put((String) recipients.get(i));
                    }
                }
                if(jsonRecipients.length() > 0) {
                    jsonData.put("recipients", jsonRecipients);
                }

                jsonBody.put("data", jsonData);
                // All items go to media/export whatever the service; the target service is chosen
                // by servicename in the body.
                JSONObject jsonResponse = handleSapiQuery("media","export",
                     null, null, jsonBody, "POST");
                // A reply without a success key is a failure. Its error code is mapped to one of
                // the handler's codes, and an unknown or missing code leaves lastErrorCode as it
                // was.
                if(!jsonResponse.has("success")) {

                    Log.error(TAG_LOG, "Failed to send items to service: " + service.getServiceName());
                    hadErrors = true;

                    if(jsonResponse.has("error")) {
                        JSONObject error = jsonResponse.getJSONObject("error");
                        String code = error.getString("code");
                        if (code != null) {
                            if(code.equals("EXT-SRV-1009")) {
                                //upload limit reached organization
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (code.equals("EXT-SRV-1004")) {
                                //not authorized
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;
                            } else if (code.equals("EXT-SRV-1003")) {
                                //service not available
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            } else if(code.equals("EXT-SRV-1010")) {
                                //album doesn't exist
                                lastErrorCode = ERROR_CODE_ALBUM_DOES_NOT_EXIST;
                            }
                        }
                    }

                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Items " + items + " successfully sent to service: " + service.getServiceName());
                    }

                    // On success, the label's set id, possibly just taken from the landing page
                    // above, is written to the labels table.
                    if(label != null) {
                        updateLabelSetId(label);
                    }
                }


            } catch (Exception e) {
                // Any exception fails this request. Only an IOException sets a specific code,
                // network, which is also one of the two codes getNextSuggestedRescheduleTime
                // reschedules.
                Log.error(TAG_LOG, "Failed to send items " + items + " to social service: " + service.getServiceName(), e);
                hadErrors = true;
                if(e instanceof IOException) {
                    //connectivity problem
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }

        private void notifyStart() {
            if(listener != null) {
                listener.sendToServiceStarted(refreshablePlugin, ids);
            }
        }

        private void notifyCompletion() {
            if(listener != null) {
                // The reschedule and cancellation flags are always false from here; the listener
                // learns which ids were confirmed sent, plus the error state.
                listener.sendToServiceCompleted(refreshablePlugin, sentItemsIds, hadErrors, lastErrorCode, false, false, this.service);
            }

            String message = null;
            // Error text depends on service and mode: mail uses the share-via messages (the label
            // variant when a label is involved), and all other services use one send-failed
            // message. Success shows only the success notification.
            if(hadErrors) {
                if(service.getServiceName().equals("mail")) {
                    if (isLabelSharing()) {
                        message = localization.getLanguageWithSource("share_via_label_failed_notification_detailed_message", refreshablePlugin.getTag());
                    } else {
                        message = localization.getLanguage("share_via_failed_notification_detailed_message");
                    }
                } else {
                    message = localization.getLanguage("send_item_failed_notification_detailed_message");
                }
            } else {
                SuccessNotification.sendNew();
            }
            // message stays null on success, so the error notification and the LabelChangeMessage
            // below are sent only for failures, and only when the localized text isn't empty.
            if(StringUtil.isNotNullNorEmpty(message)) {

                // Placeholders are filled with the service display name and the localized detail
                // for lastErrorCode.
                message = StringUtil.replaceAll(message, "${SERVICE_NAME}", service.getDisplayName());
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));


                String title = null;
                if (isLabelSharing()) {
                    title = localization.getLanguageWithSource("notification_action_external_service_label", refreshablePlugin.getTag());
                    BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
                } else {
                    title = localization.getLanguage("notification_action_external_service");
                }
                title = StringUtil.replaceAll(title, "${SERVICE_NAME}", service.getDisplayName());


                ErrorNotification.newInstance(title, message, ErrorNotification.PersistenceType.PERMANENT).send();
            }
        }


        /**
         * Build a String id for this task
         */
        public String getId() {
            // Built from the service name, the current guids and the album id. Example: service x,
            // guids 7 and 9, album a gives "ExternalServiceHandler.SendTask x 7,9, a". guids can
            // shrink during a run, so the id can change between attempts.
            StringBuffer id = new StringBuffer();
            id.append("ExternalServiceHandler.SendTask ");
            id.append(service.getServiceName());
            id.append(' ');
            for(int i=0; i<guids.size(); i++) {
                id.append(guids.elementAt(i));
                id.append(',');
            }
            if (album != null) {
                id.append(' ');
                id.append(album.getId());
            }
            return id.toString();
        }

        /**
         * Get the next suggested reschedule time based on the given attempt count.
         * Only network and service availability errors are rescheduled; when no
         * reschedule happens, completion is notified and -1 is returned.
         *
         * @param excecutionAttemptCount the number of attempts so far
         * @param e the last exception occurred during the execution
         * @return the next suggested reschedule time or -1 if no reschedule should be executed.
         */
        public long getNextSuggestedRescheduleTime(int excecutionAttemptCount, Throwable e) {
            
            // Example: with a provider and a network error, the provider's time for this attempt
            // count is returned, and once the provider returns -1 the final failure is reported at
            // once. Any other recorded error is reported immediately with -1; with no error
            // recorded, nothing is reported and -1 is returned.
            long nextExecutionTime;

            if(rescheduleStrategyProvider != null && (lastErrorCode == ERROR_CODE_NETWORK || lastErrorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE)) {
                nextExecutionTime = rescheduleStrategyProvider.computeNextRescheduleTime(excecutionAttemptCount);
                if(nextExecutionTime == -1L) {
                    notifyCompletion();
                }

            } else {
                if(lastErrorCode != ERROR_CODE_NONE) {
                    notifyCompletion();
                }

                nextExecutionTime = -1L;
            }
            
            return nextExecutionTime;
        }

        /**
         * Codes without a specific text, including ERROR_CODE_NONE and ERROR_CODE_GENERIC, get the
         * generic detail.
         */
        private String getDetailedMessageFromErrorCode(int errorCode) {
            String msg;
            if(errorCode == ERROR_CODE_NETWORK) {
                msg = localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if(errorCode == ERROR_CODE_SERVICE_NOT_AVAILABLE) {
                msg = localization.getLanguage("send_item_failed_notification_detail_service_not_available");
            } else if(errorCode == ERROR_CODE_NOT_AUTHORIZED) {
                msg = localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else if(errorCode == ERROR_CODE_UPLOAD_LIMIT_REACHED) {
                msg = localization.getLanguage("send_item_failed_notification_detail_limit_reached");
            } else if(errorCode == ERROR_CODE_ALBUM_DOES_NOT_EXIST) {
                msg = localization.getLanguage("send_item_failed_notification_detail_album_doesnt_exist");
            } else {
                msg = localization.getLanguage("send_item_failed_notification_detail_generic_error");
            }
            return msg;
        }

    }

    /**
     * Bus message posted after label-share changes. It carries a success flag and the last error
     * code of the task that sent it.
     */
    public static class LabelChangeMessage extends BusMessage {
        
        private int code;
        private boolean success;

        public LabelChangeMessage(boolean success, int code) {
            this.code = code;
            this.success = success;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return success;

        }

    }

    /**
     * Removes the label from its shared sets on the server. On success it resets the label's set
     * id to -1 and clears its collaborative flag, both in memory and in the labels table, and
     * onTaskCompleted reports the outcome.
     */
    private class RemoveLabelShareTask extends BasicTask {

        private boolean hadErrors;
        /**
         * Not initialized, so it stays 0 unless a mapped code or an IOException sets it; 0 matches
         * no constant and gets the generic detail text.
         */
        private int lastErrorCode;
        private Label label;
        private SourcePlugin sourcePlugin;

        public RemoveLabelShareTask(Label label, SourcePlugin sourcePlugin) {
            this.label = label;
            this.sourcePlugin = sourcePlugin;
        }

        @Override
        public void run() {

            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Removing label " + label.getName() + " from shares");
            }

            try {
                JSONObject jsonBody = new JSONObject();
                JSONObject jsonData = new JSONObject();
                // The label is identified to the server by its guid as a Long, not by its local
                // table id.
                jsonData.put("labelid", Long.valueOf(label.getGuid()));

                jsonBody.put("data", jsonData);
                JSONObject jsonResponse = handleSapiQuery("label","remove-from-sets",
                     null, null, jsonBody, "POST");
                // Only an error key counts as failure here; a reply without one, or a null reply,
                // is treated as success. EXT-SRV-1010 isn't mapped in this task.
                if(jsonResponse != null && jsonResponse.has("error")) {

                    Log.error(TAG_LOG, "Failed to remove label: " + label.getName());
                    if(jsonResponse.has("error")) {
                        hadErrors = true;
                        JSONObject error = jsonResponse.getJSONObject("error");
                        String code = error.getString("code");
                        if (code != null) {
                            if (code.equals("EXT-SRV-1009")) {
                                //upload limit reached organization
                                lastErrorCode = ERROR_CODE_UPLOAD_LIMIT_REACHED;
                            } else if (code.equals("EXT-SRV-1004")) {
                                //not authorized
                                lastErrorCode = ERROR_CODE_NOT_AUTHORIZED;
                            } else if (code.equals("EXT-SRV-1003")) {
                                //service not available
                                lastErrorCode = ERROR_CODE_SERVICE_NOT_AVAILABLE;
                            }
                        }
                    }
                } else {
                    if (label != null) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, () -> "Label " + label.getName() + " share successfully removed");
                        }
                        // Both fields are changed on the label first, then each is written to the
                        // labels table in its own update.
                        label.setSetId(-1L);
                        label.setIsCollaborative(false);
                        updateLabelSetId(label);
                        updateLabelCollaborativeFlag(label);
                    }
                }
            } catch (Exception e) {
                // As in SendTask, only an IOException sets a specific code; any other exception
                // leaves lastErrorCode unchanged.
                Log.error(TAG_LOG, () -> "Failed to remove share from label " + label.getName(), e);
                hadErrors = true;
                if(e instanceof IOException) {
                    //connectivity problem
                    lastErrorCode = ERROR_CODE_NETWORK;
                }
            }
        }



        /**
         * Only network and not-authorized errors get specific text. The service-unavailable and
         * upload-limit codes set in run fall through to the generic share-removal detail.
         */
        private String getDetailedMessageFromErrorCode(int errorCode) {
            String msg;
            if(errorCode == ERROR_CODE_NETWORK) {
                msg = localization.getLanguage("send_item_failed_notification_detail_network_error");
            } else if (errorCode == ERROR_CODE_NOT_AUTHORIZED) {
                msg = localization.getLanguage("send_item_failed_notification_detail_not_authorized");
            } else {
                msg = localization.getLanguage("share_remove_failed_notification_detail_generic_error");
            }
            return msg;
        }

        @Override
        public void onTaskCompleted() {
            // Errors show a permanent error notification and success shows the success
            // notification; in both cases a LabelChangeMessage is posted before the base class is
            // told of completion.
            if(hadErrors) {
                String message = localization.getLanguageWithSource("share_remove_label_failed_notification_detailed_message", sourcePlugin.getTag());
                message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
                String title = localization.getLanguageWithSource("notification_action_external_service_remove_label", sourcePlugin.getTag());
                ErrorNotification.newInstance(title, message, ErrorNotification.PersistenceType.PERMANENT).send();
               
            } else {
                SuccessNotification.sendNew();
            }
            BusService.sendMessage(new LabelChangeMessage(!hadErrors, lastErrorCode));
            super.onTaskCompleted();
        }

        /**
         * Example: a label named Trip with guid 42 gives "ExternalServiceHandler.RemoveLabelShare
         * Trip 42".
         */
        public String getId() {
            StringBuffer id = new StringBuffer();
            id.append("ExternalServiceHandler.RemoveLabelShare ");
            id.append(label.getName());
            id.append(' ');
            id.append(label.getGuid());

            return id.toString();
        }

        /**
         * The toast is shown when the task is queued, before any server call, and it goes through
         * the controller singleton rather than the stored controller.
         */
        public void onTaskScheduled() {
            super.onTaskScheduled();

            Controller.getInstance().getDisplayManager().showMessage(localization.getLanguageWithSource("remove_share_label_toast", sourcePlugin.getTag()));
        }
    }

    /**
     * Writes only label.getSetId() to the set_id column of the row for label.getId(). Storage
     * errors are logged and swallowed, so callers can't tell whether the table was updated; close
     * runs in finally and its IOException is ignored.
     */
    private void updateLabelSetId(Label label) {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating label: \"" + label.getName() + "\" with setId: \"" + label.getSetId() + "\"");
        }

        Table table = controller.getLabels().getTable();
        try {
            // Get read/write handle
            table.open();

            Tuple row = table.createNewRow(label.getId());
            row.setField(row.getColIndexOrThrow("set_id"), label.getSetId());
            table.update(row);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to setId on label " + label.getName(), e);
        } finally {
            // Release db handle
            try {table.close();} catch(IOException e) {}
        }
    }

    /**
     * Same open-update-close pattern as updateLabelSetId, storing the collaborative flag as 1 or
     * 0.
     */
    private void updateLabelCollaborativeFlag(Label label) {

        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, () -> "Updating label: \"" + label.getName() + "\" with collaborative flag: \"" + label.isCollaborative() + "\"");
        }

        Table table = controller.getLabels().getTable();
        try {
            // Get read/write handle
            table.open();

            Tuple row = table.createNewRow(label.getId());
            row.setField(row.getColIndexOrThrow("collaborative"), label.isCollaborative() ? 1L : 0L);
            table.update(row);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to set collaborative flag on label " + label.getName(), e);
        } finally {
            // Release db handle
            try {table.close();} catch(IOException e) {}
        }
    }
}
