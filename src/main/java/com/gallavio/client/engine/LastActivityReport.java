/*
 * Gathers statistics for one refresh and posts them to the server. activityStarted clears the
 * activity list and takes a monotonic start reading. processSyncReport adds one entry for each
 * add, delete or update category where something was sent or received. activityCompleted derives
 * server-aligned start and end times and sends the device id, times, status and activities as an
 * "activity"/"save" POST. Nothing is sent when activityStarted never ran or the device id is null
 * or empty.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;
import java.util.Vector;

public class LastActivityReport {

    private static final String TAG_LOG = LastActivityReport.class.getSimpleName();

    /**
     * Represents an undefined value
     */
    public static final long UNDEFINED_TIME = -1;

    /**
     * Wall-clock times in milliseconds, shifted by the server delta; they stay UNDEFINED_TIME
     * until computeStartEndTime runs.
     */
    private long startTime;
    private long endTime;
    private String deviceID;
    private Vector<SyncActivity> syncActivities;
    /**
     * Sent as-is. It starts as "200" and changes only through setStatus.
     */
    private String status;
    /**
     * System.nanoTime readings, used only to measure duration. startNanoTime stays UNDEFINED_TIME
     * until activityStarted.
     */
    private long startNanoTime;
    private long endNanoTime;

    private Configuration configuration;
    /**
     * Created on the first send unless one was set through setSapiHandler.
     */
    private SapiHandler sapiHandler;

    public LastActivityReport(Controller controller) {
        startTime = UNDEFINED_TIME;
        endTime = UNDEFINED_TIME;
        status = "200";
        startNanoTime = UNDEFINED_TIME;
        endNanoTime = UNDEFINED_TIME;

        this.configuration = controller.getConfiguration();

        this.deviceID = controller.getConfiguration().getDeviceId();
        syncActivities = new Vector<SyncActivity>();
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public long getStartTime() {
        return startTime;
    }

    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    private void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Vector<SyncActivity> getSyncActivities() {
        return syncActivities;
    }

    public void setSyncActivities(Vector<SyncActivity> theSyncActivities) {
        this.syncActivities = theSyncActivities;
    }

    public void addSyncActivity(SyncActivity aSyncActivity) {
        syncActivities.add(aSyncActivity);
    }

    public void activityStarted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "activityStarted");
        }
        // The list is replaced rather than cleared, so a Vector obtained earlier through
        // getSyncActivities keeps its old entries.
        syncActivities = new Vector<SyncActivity>();
        startNanoTime = System.nanoTime();
    }

    public void activityCompleted() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "activityCompleted");
        }
        // Stops a completion with no start, which would otherwise measure from UNDEFINED_TIME.
        if (startNanoTime == UNDEFINED_TIME) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "activity never started");
            }
            return;
        }

        // send the report to server for statistics
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Send sync activities report to server for statistics");
        }

        // Without a device id the report is dropped before any time is computed.
        if (!StringUtil.isNotNullNorEmpty(this.deviceID)) {
            return;
        }

        computeStartEndTime();
        sendActivityReport();

    }

    /**
     * Derives wall-clock times from the measured duration. For example, readings 1,000,000,000 ns
     * apart give 1000 ms. With a clock of 50,000 ms and a delta of -200, the end is 49,800 and the
     * start 48,800.
     */
    private void computeStartEndTime() {
        endNanoTime = System.nanoTime();
        
        // Now let's calculate the execution time in milliseconds.
        long executionTime = nanosToMillis((endNanoTime - startNanoTime));
        // A negative difference is clamped to zero, so the start never falls after the end.
        if (executionTime < 0) {
            executionTime = 0;
        }

        // When the delta equals Integer.MAX_VALUE it is not applied, and the local clock is used
        // unchanged.
        long deltaTime = SapiHandler.getDeltaTime();
        long currentTimeInMillis = System.currentTimeMillis();

        /*
         * Assume that the device is ahead of remote serve then
         *   local_date + delta
         * will give us the right time date.
         *
         * The vice-versa applies as well.
         */
        if (deltaTime != Integer.MAX_VALUE) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Applying delta time: " + deltaTime);
            }
            currentTimeInMillis += deltaTime;
        }

        //set start and end time
        setStartTime(currentTimeInMillis - executionTime);
        setEndTime(currentTimeInMillis);
    }

    /**
     * Integer division truncates, so 1,999,999 ns becomes 1 ms.
     */
    private long nanosToMillis(long nanoTime) {
        return nanoTime / 1000000;
    }

    /**
     * Only the metadata report is read, and a null one adds nothing. For example, 3 adds sent and
     * 0 received give one "add" entry. Replace counts are labelled "update".
     */
    public void processSyncReport(GallavioSourceReport sourceReport) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "processSyncReport");
        }
        SyncReport syncReport = sourceReport.getMetadataReport();
        if (syncReport == null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No report to process");
            }
            return;
        }

        int addSent = syncReport.getSentAddNumber();
        int addReceived = syncReport.getReceivedAddNumber();
        int deleteSent = syncReport.getSentDeleteNumber();
        int deleteReceived = syncReport.getReceivedDeleteNumber();
        int replaceSent = syncReport.getSentReplaceNumber();
        int replaceReceived = syncReport.getReceivedReplaceNumber();

        if (addSent > 0 || addReceived > 0) {
            addActivityToReport("add", addSent, addReceived, syncReport);
        }

        if (deleteSent > 0 || deleteReceived > 0) {
            addActivityToReport("delete", deleteSent, deleteReceived, syncReport);
        }

        if (replaceSent > 0 || replaceReceived > 0) {
            addActivityToReport("update", replaceSent, replaceReceived, syncReport);
        }
    }

    private void addActivityToReport(String type, int sent, int received, SyncReport syncReport) {
        // Each entry records the source's remote URI with its sent and received counts.
        SyncActivity syncActivity = new SyncActivity(type, syncReport.getRemoteUri(), sent, received);
        syncActivities.add(syncActivity);
    }

    private void sendActivityReport() {
        // Any failure, whether building the JSON or calling the server, is logged and swallowed,
        // so activityCompleted does not throw from here.
        try {
            if (sapiHandler == null) {
                setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
            }

            JSONObject lastActivityRequest = createLastActivityRequest();
            JSONObject response = sapiHandler.query("activity", "save", null, null,
                                    lastActivityRequest, "POST");

            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last activity response is: " + response.toString());
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to send activity report", e);
        }
    }

    public SapiHandler getSapiHandler() {
        return sapiHandler;
    }

    public void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Builds {"data":{"deviceid","starttime","endtime","status","activities":[...]}}. Each
     * SyncActivity becomes one object holding activitytype, source, sent and received. With no
     * activities the array is empty.
     */
    private JSONObject createLastActivityRequest() throws JSONException {
        JSONObject jsonRequest = new JSONObject();

        JSONObject jsonObjectData = new JSONObject();
        JSONArray jsonArrayActivities = new JSONArray();

        jsonObjectData.put("deviceid", deviceID);
        jsonObjectData.put("starttime", startTime);
        jsonObjectData.put("endtime", endTime);
        jsonObjectData.put("status", status);

        JSONObject jsonObjectActivity = null;
        SyncActivity syncActivity = null;
        Enumeration<SyncActivity> en = syncActivities.elements();
        while(en.hasMoreElements()) {
            syncActivity = en.nextElement();
            jsonObjectActivity = new JSONObject();
            jsonObjectActivity.put("activitytype", syncActivity.getActivityType());
            jsonObjectActivity.put("source", syncActivity.getSource());
            jsonObjectActivity.put("sent", syncActivity.getSent());
            jsonObjectActivity.put("received", syncActivity.getReceived());

            jsonArrayActivities.put(jsonObjectActivity);
        }

        jsonObjectData.put("activities", jsonArrayActivities);

        jsonRequest.put("data", jsonObjectData);
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Last activity request is: " + jsonRequest.toString());
        }
        return jsonRequest;
    }
    
    

    /**
     * Multi-line dump of the same fields as the request, separated by CRLF.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("########## START LastActivity Report ############")
          .append("\r\ndeviceid:").append(deviceID)
          .append("\r\nstarttime:").append(startTime)
          .append("\r\nendtime:").append(endTime)
          .append("\r\nstatus:").append(status)
          .append("\r\n## Activities ##");
        SyncActivity syncActivity = null;
        Enumeration<SyncActivity> en = syncActivities.elements();
        while(en.hasMoreElements()) {
            syncActivity = en.nextElement();
            sb.append("\r\n## START Activity ##")
              .append("\r\nactivitytype:").append(syncActivity.getActivityType())
              .append("\r\nsource:").append(syncActivity.getSource())
              .append("\r\nsent:").append(syncActivity.getSent())
              .append("\r\nreceived:").append(syncActivity.getReceived())
              .append("\r\n## END Activity ##\r\n");
        }
        sb.append("########## END LastActivity Report ############");

        return sb.toString();
    }

}
