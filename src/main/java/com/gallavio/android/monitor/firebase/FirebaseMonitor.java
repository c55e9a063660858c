package com.gallavio.android.monitor.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidEditableLabelView;
import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSecureStuffScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.AndroidSourceFilteredView;
import com.gallavio.android.activities.AndroidThisDeviceSelectionActivity;
import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.activities.SharedScreen;
import com.gallavio.android.monitor.AndroidMonitor;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase implementation of Monitor interface
 */
public class FirebaseMonitor extends AndroidMonitor {
	/**
	 * The static name tables below are shared by all instances and built on first use.
	 */
	private static final String TAG_LOG = FirebaseMonitor.class.getSimpleName();

    /**
     * Map used to translate the standard engagement names of some activities into
     * predefined names. Created lazily.
     */
    private static Map<String, String> engagementNamesTranlations;

    /**
     * Activities that are not allowed to be reported. Created lazily.
     */
    private static List<String> engagementNotAllowedActivities;

    public FirebaseMonitor() {
		super();
	}

    @Override
    public void init() {
        // not needed
    }

    /**
     * Keys are standard names from computeStandardEngagementName, so lookups must use the same
     * function. Album, editable label and source-filtered views all map to SetView and are
     * reported as one screen.
     */
    private static Map<String, String> generateNamesTranslations() {
        Map<String, String> translations = new HashMap<String, String>();

        translations.put(computeStandardEngagementName(AndroidSignupScreen.class), MonitorReporterUtils.ActivityOverride.SignUpScreen.toString());
        translations.put(computeStandardEngagementName(ResetActivity.class), MonitorReporterUtils.ActivityOverride.ResetActivity.toString());
        translations.put(computeStandardEngagementName(AndroidSaveToScreen.class), MonitorReporterUtils.ActivityOverride.SaveToScreen.toString());
        translations.put(computeStandardEngagementName(IntroduceYourselfEditProfileActivity.class), MonitorReporterUtils.ActivityOverride.IntroduceYourselfEditProfileActivity.toString());
        translations.put(computeStandardEngagementName(AndroidReceiveShare.class), MonitorReporterUtils.ActivityOverride.ReceiveShare.toString());
        translations.put(computeStandardEngagementName(ExpandPhoneActivity.class), MonitorReporterUtils.ActivityOverride.ExpandPhoneActivity.toString());
        translations.put(computeStandardEngagementName(AndroidThisDeviceSelectionActivity.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreenSelection.toString());
        translations.put(computeStandardEngagementName(AndroidSecureStuffScreen.class), MonitorReporterUtils.ActivityOverride.ThisDeviceScreen.toString());
        translations.put(computeStandardEngagementName(AndroidAlbumView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        translations.put(computeStandardEngagementName(AndroidEditableLabelView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        translations.put(computeStandardEngagementName(AndroidSourceFilteredView.class), MonitorReporterUtils.ActivityOverride.SetView.toString());
        translations.put(computeStandardEngagementName(AndroidOpenCollectionScreen.class), MonitorReporterUtils.ActivityOverride.OpenCollectionScreen.toString());
        translations.put(computeStandardEngagementName(SharedScreen.class), MonitorReporterUtils.ActivityOverride.SharedScreen.toString());

        return translations;
    }

    /**
     * Ignored screens are stored by translated name because isReportAllowed receives names after
     * translation. Raw names would never match.
     */
    private static List<String> generateNotAllowedActivitiesList() {
        List<String> notAllowedActivities = new ArrayList<String>();

        for (Class ac : AndroidMonitor.getIgnoredScreens()) {
            notAllowedActivities.add(getActivityTranslatedEngagementName(ac));
        }
        return notAllowedActivities;
    }

    private static String autoTranslateName(String stdName) {
        // String.replace removes every occurrence: "AndroidFooAndroidView" becomes "FooView".
        return stdName.replace("Android", "");
    }

    private static String computeStandardEngagementName(Class<?> activity) {
        return MonitorReporterUtils.getActivityName(activity);
    }

    /**
     * Calculates the engagement name for the given activity. It calculates the general engagement
     * name extracted from the activity and translates it to a possibly predefined name.
     *
     * @param activity (the activity {@link Class})
     * @return The engagement name (a {@link String} object)
     */
    private static String getActivityTranslatedEngagementName(Class<?> activity) {
        String name = computeStandardEngagementName(activity);
        return translateEngagementName(name);
    }

    private static String translateEngagementName(String name) {

        // Built once on first use and then reused by every instance.
        if (engagementNamesTranlations == null) {
            engagementNamesTranlations = generateNamesTranslations();
        }

        // A table entry wins over the automatic translation.
        if (engagementNamesTranlations.containsKey(name)) {
            return engagementNamesTranlations.get(name);
        } else {
            // Make the name more readable by dropping the "Android" part
            return autoTranslateName(name);
        }
    }

    private void reportResumeIfAllowed(Activity activity, String translatedEngagement, Bundle extras) {
        // Filtering uses the translated name. A custom name that translates to an ignored screen's
        // name is therefore suppressed too.
        if (isReportAllowed(translatedEngagement)) {
            logMonitorActivity("Resumed", activity, translatedEngagement, extras);
            // Unlike sendEvent, this path does not consult isEnabled. Only the ignore list decides
            // whether a resume is sent.
            FirebaseAgentUtils.getInstance().resumeActivity(activity, translatedEngagement, extras);
        }
    }

    @Override
    public void onActivityResumed(Screen activity) {
        // The screen must be an Activity, or this cast throws.
        onActivityResumed((Activity)activity);
    }

    private void onActivityResumed(Activity activity) {
        String engagementName = getActivityTranslatedEngagementName(activity.getClass());
        reportResumeIfAllowed(activity, engagementName, null);
    }

    @Override
    public void onActivityResumed(Screen activity, String activityName, HashMap<String, String> extras) {
        onActivityResumed((Activity)activity, activityName, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    private void onActivityResumed(Activity activity, String activityName, Bundle extras) {
        // A caller-supplied name goes through the same translation, so a standard name still gets
        // its predefined override.
        String translatedEngagement = translateEngagementName(activityName);
        reportResumeIfAllowed(activity, translatedEngagement, extras);
    }

    @Override
    public void onActivityResumed(Screen activity, HashMap<String, String> extras) {
        onActivityResumed((Activity)activity, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    private void onActivityResumed(Activity activity, Bundle extras) {
        //translate the callback
        String activityName = getActivityTranslatedEngagementName(activity.getClass());

        // The already translated name is translated again here. A name with no "Android" in it and
        // no table entry comes back unchanged.
        onActivityResumed(activity, activityName, extras);
    }

    @Override
    public void onActivityPaused(Screen activity) {
        onActivityPaused((Activity)activity);
    }

    private void onActivityPaused(Activity activity) {
        // A pause is only logged; nothing is sent to Firebase.
        logMonitorActivity("Pause", activity, null, null);
    }

    private boolean isReportAllowed(String translatedEngagement) {
        boolean res = true;
        // Built lazily, so getIgnoredScreens and the translation table are first used on the first
        // resume report.
        if (engagementNotAllowedActivities == null) {
            engagementNotAllowedActivities = generateNotAllowedActivitiesList();
        }
        if (engagementNotAllowedActivities.contains(translatedEngagement)) {
            res = false;
        }

        return res;
    }

    private void sendEvent(Context context, String eventName, Bundle extras) {
        // Events are dropped unless the monitor framework is enabled and the user has allowed
        // sending information.
        if(isEnabled()) {
        	FirebaseAgentUtils.getInstance().sendEvent(eventName, extras);
        	Log.info(TAG_LOG, () -> "reporting event " + eventName + " with extras " + extras);
        }
    }

    private boolean isEnabled() {
    	return Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation();
    }

    /**
     * Sends user information to Firebase
     * @param key The user information name
     * @param value The user information value
     */
    @Override
    public void sendAppInfo(String key, long value) {
        // User properties are forwarded without the isEnabled check that applies to events.
        FirebaseAgentUtils.getInstance().sendAppInfo(key, value);
    }

    /**
     * Sends user information to Firebase
     * @param key The user information name
     * @param value The user information value
     */
    @Override
    public void sendAppInfo(String key, String value) {
        FirebaseAgentUtils.getInstance().sendAppInfo(key, value);
    }

    /**
     * Sends an event
     */
    @Override
    public void sendEvent(String eventName) {
        // The platform environment must be the Android implementation for this cast. The event
        // takes its context from there rather than from setAppContext.
        PlatformEnvironmentImpl platformEnvironmentImpl = (PlatformEnvironmentImpl)PlatformEnvironment.getInstance();
        sendEvent(platformEnvironmentImpl.getAppContext(), eventName, null);
    }

    /**
     * Logs activity resumed
     * @param actionName Activity action
     * @param activity Activity
     * @param engagementName Engagement name
     * @param extras Additional extras
     */
    private void logMonitorActivity(String actionName, Activity activity, String engagementName, Bundle extras) {

        // The level check comes first, so the description strings are built only when they will be
        // written.
        if(!Log.isLoggable(Log.DEBUG)){
            return;
        }

        // Null parts become empty strings, so the message always has all four fields.
        String activityName = "";
        if (activity != null) {
            activityName = activity.toString();
        }
        if (engagementName == null) {
            engagementName = "";
        }
        String extrasDesc = "";
        if (extras != null) {
            extrasDesc = extras.toString();
        }
        Log.debug(TAG_LOG, "Analytics Activity Update: Action(" + actionName + "), Activity(" + activityName
                + "), Name(" + engagementName + ")" + ", Extras(" + extrasDesc + ")");
    }

    /**
     * Stubs
     */
    @Override
    public void startJob(String jobId, HashMap<String, String> extras) {
        startJob(getAppContext(), jobId, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendJobError(String jobId, String message, HashMap<String, String> errorData) {
        sendJobError(getAppContext(), jobId, message, AndroidUtils.convertStringHashmapToBundle(errorData));
    }

    @Override
    public void endJob(String jobId) {
        endJob(getAppContext(), jobId);
    }

    @Override
    public void sendSessionEvent(String message, HashMap<String, String> extras) {
        sendSessionEvent(getAppContext(), message, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void sendEvent(String eventName, HashMap<String, String> params) {
        sendEvent(getAppContext(), eventName, AndroidUtils.convertStringHashmapToBundle(params));
    }

    @Override
    public void sendSessionError(String message, HashMap<String, String> errorData) {
        sendSessionError(getAppContext(), message, AndroidUtils.convertStringHashmapToBundle(errorData));
    }

    @Override
    public void sendAppError(String message, HashMap<String, String> errorData) {
    }

    @Override
    public void sendError(String message, HashMap<String, String> errorData) {
        sendError(getAppContext(), message, AndroidUtils.convertStringHashmapToBundle(errorData));
    }

    @Override
    public void sendJobEvent(String jobId, String eventName, HashMap<String, String> extras) {
        sendJobEvent(getAppContext(), jobId, eventName, AndroidUtils.convertStringHashmapToBundle(extras));
    }

    @Override
    public void setAppContext(Context applicationContext) {
        // The context is stored both here and in the shared FirebaseAgentUtils. The latter needs
        // it for events sent with no activity.
        super.setAppContext(applicationContext);
        FirebaseAgentUtils.getInstance().setAppContext(applicationContext);
    }

    /**
     * End an job started for the Firebase Monitor
     * @param jobId Job ID
     */
    private void endJob(Context context, String jobId) {

    }

    /**
     * Sends an app error
     * @param message Error message
     * @param errorData Additional data
     */
    private void sendError(Context context, String message, Bundle errorData) {

    }

    /**
     * Send an error for an job for the Firebase Monitor
     * @param jobId Job ID
     * @param message Error message
     * @param errorData Additional data
     */
    private void sendJobError(Context context, String jobId, String message, Bundle errorData) {

    }

    /**
     * Sends an job event for the Firebase Monitor
     * @param jobId Job ID
     * @param eventName Event name
     * @param extras Additional data
     */
    private void sendJobEvent(Context context, String jobId, String eventName, Bundle extras) {

    }

    /**
     * Sends session error for the Firebase Monitor
     * @param message Error message
     * @param extras Additional data
     */
    private void sendSessionError(Context context, String message, Bundle extras) {

    }

    /**
     * Sends session event for the Firebase Monitor
     * @param message Event message
     * @param extras Additional data
     */
    private void sendSessionEvent(Context context, String message, Bundle extras) {

    }

    /**
     * Starts new Firebase agent job
     * @param jobId Job ID
     * @param extras Additional data
     */
    private void startJob(Context context, String jobId, Bundle extras) {
    }


    @Override
    public String getMonitorId() {
        // The identifier this monitor reports through getMonitorId.
        return "FIREBASE";
    }
}
