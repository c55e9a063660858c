/*
 * Static helpers for monitor reporting. They send named events only when the monitor is enabled
 * and the user allows it, and they derive tags from stored items: the media type's tag and the
 * item's origin, with "omh" mapped to "cloud". They also shorten activity class names. The nested
 * enums map activity renames, event names and extra keys to localization keys, and their toString
 * returns the localized text through the Controller singleton.
 */
package com.gallavio.client.monitor;

import android.support.annotation.Nullable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.HashMap;

public class MonitorReporterUtils {

    /**
     * Log tag used by this class's trace and error messages.
     */
    private static final String TAG_LOG = "MonitorReporterUtils";

    /**
     * Replaces the "omh" origin value in normalizeCloudValue.
     */
    public static final String CLOUD_STRING = "cloud";

    public static void reportEvent(String jobName) {
        // Sends the event with null extras, which the trace log prints as "null".
        reportEvent(jobName, null);
    }

    public static void reportEvent(String jobName, HashMap<String, String> extra) {
        // The consent check comes before the name check, so the Controller singleton must exist
        // even when the name is empty. A null or empty name is dropped without logging.
        if (!Controller.getInstance().isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            return;
        }
        if (StringUtil.isNullOrEmpty(jobName)) {
            return;
        }
        tryLogMonitorUsage(jobName, extra);
        Controller.getInstance().getMonitor().sendEvent(jobName, extra);
    }

    /**
     * Only logs the event. The call to isLoggable keeps the message string from being built when
     * trace output is off.
     */
    private static void tryLogMonitorUsage(String jobName, @Nullable HashMap<String, String> extra) {
        // 3 is the trace log level
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Monitor enabled: " + jobName + ", parameters: " + extra);
        }
    }

    public static String getMediaTypeTag(Tuple item) {
        String tag;
        try {
            // Looks up the plugin by the item's "media_type" column and returns its tag, for
            // example "music" for the audio plugin.
            tag = MediaTypePluginManager.getMediaTypePlugin(item.getStringField(item.getColIndexOrThrow("media_type"))).getTag();
        } catch (Exception e) {
            // 0 is the error log level
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Unable to get the media tag", e);
            }
            // Any failure yields an empty tag instead of an exception, including a missing column,
            // a null item or no matching plugin.
            tag = "";
        }
        return tag;
    }

    public static String getItemCloud(Tuple item) {
        // The result stays null when the item is null or when any exception is thrown, including a
        // missing "origin" column. If the field itself is null, normalizeCloudValue throws
        // NullPointerException, which is caught here, and the result is still null.
        String cloud = null;

        try {
            cloud = item != null ? normalizeCloudValue(item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("origin")))
                    : null;
        } catch (Exception ignore) {
            // nothing to do
        }
        return cloud;
    }

    public static String normalizeCloudValue(String originValue) {
        String cloud = originValue;
        // Only the exact value "omh" is replaced, for example "omh" becomes "cloud" and "local"
        // stays "local". A null argument throws NullPointerException.
        if (originValue.equals("omh")) {
            cloud = CLOUD_STRING;
        }
        return cloud;
    }

    public static String getActivityName(Class<?> activityClass) {
        String activityName = activityClass.getSimpleName();
        // The length check keeps a class named just "Activity" from becoming an empty string. For
        // example, "SetViewActivity" becomes "SetView" and "Activity" stays as it is.
        if (activityName.endsWith("Activity") && activityName.length() > "Activity".length()) {
            activityName = activityName.substring(0, activityName.length() - "Activity".length());
        }
        return activityName;
    }

    /**
     * Localization lookups happen on every toString call, so the text follows the current
     * language. Use name() for a stable identifier that needs no Controller.
     */
    public enum ActivityOverride {
        SetView("monitor_tag_activity_rename_set_view"),
        SetsView("monitor_tag_activity_androidsetsscreen"),
        OpenItemScreen("monitor_tag_activity_androidopenitem"),
        SharedScreen("monitor_tag_activity_rename_shared_screen"),
        ReceiveShare("monitor_tag_activity_receive_share_screen"),
        SourceScreen("monitor_tag_activity_rename_source_screen"),
        SignUpScreen("monitor_tag_activity_rename_sign_up_screen"),
        SaveToScreen("monitor_tag_activity_rename_save_to_screen"),
        ThisDeviceScreen("monitor_tag_activity_rename_this_device"),
        ExpandPhoneActivity("monitor_tag_activity_rename_expand_phone"),
        ResetActivity("monitor_tag_activity_rename_reset_activity_screen"),
        NotificationScreen("monitor_tag_activity_rename_notification_screen"),
        PickItemsFromSource("monitor_tag_activity_androidpickitemfromsource"),
        OpenCollectionScreen("monitor_tag_activity_rename_open_collection_screen"),
        ThisDeviceScreenSelection("monitor_tag_activity_rename_this_device_selection"),
        IntroduceYourselfEditProfileActivity("monitor_tag_activity_rename_introduce_yourself_edit_profile_activity_screen");

        private final String localizationString;

        ActivityOverride(String localizationString) {
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }

    /**
     * Event names sent to the monitor, resolved through localization when converted to a string.
     */
    public enum Event {
        FAVORITE("monitor_tag_generic_actions_favorite"),
        SHARE("monitor_tag_generic_share"),
        FAMILYHUB("monitor_tag_family_hub"),
        EDIT_ACCOUNT_INFO("monitor_tag_account_edit_info"),
        SELECT_PROFILE_PHOTO("monitor_tag_account_select_photo"),
        EMAIL_REQUEST_START("monitor_tag_email_request_start"),
        EMAIL_REQUEST_CONTINUE("monitor_tag_email_request_continue"),
        EMAIL_REQUEST_SUCCESS("monitor_tag_email_request_success"),
        EMAIL_REQUEST_FAILED_INVALID_EMAIL("monitor_tag_email_request_failed_invalid_email"),
        EMAIL_REQUEST_FAILED_SERVER_ERROR("monitor_tag_email_request_failed_server_error"),
        HW_SERIAL_NUMBER_NOT_FOUND("monitor_tag_hardware_serial_number_not_found"),
        ANDROID_ID_NOT_FOUND("monitor_tag_android_device_id_not_found"),
        PERMISSIONS_MAIN_DISCLAIMER_SHOWN("monitor_tag_permissions_main_disclaimer_shown"),
        PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK("monitor_tag_permissions_main_disclaimer_replied_ok"),
        PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO("monitor_tag_permissions_main_disclaimer_replied_ko"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN("monitor_tag_permissions_main_warn_not_granted_shown"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK("monitor_tag_permissions_main_warn_not_granted_replied_ok"),
        PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO("monitor_tag_permissions_main_warn_not_granted_replied_ko"),
        PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED("monitor_tag_permissions_main_all_permissions_granted"),
        QUOTA_NOT_VALID("monitor_tag_quota_not_valid_fix_for_omh_31021"),
        WELCOME_SCREEN_SWIPE("monitor_tag_welcome_screen_swipe"),
        FIRST_HIGHLIGHT_OPEN("monitor_tag_first_highlight_open"),
        BLOG_SCREEN("monitor_tag_blog_screen"),
        BLOG_SCREEN_WITH_ACTION("monitor_tag_blog_action");

        private final String localizationString;

        Event(String localizationString) {
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }

    /**
     * Keys for the extra map, localized in the same way as the other enums.
     */
    public enum Extra {
        ITEM("monitor_tag_item"),
        TYPE("monitor_tag_type"),
        NAME("monitor_tag_name"),
        TEXT("monitor_tag_text"),
        CLOUD("monitor_tag_cloud"),
        PHASE("monitor_tag_phase"),
        ACTION("monitor_tag_action"),
        ORIGIN("monitor_tag_origin"),
        STATUS("monitor_tag_status"),
        UPLOAD_MODE("monitor_tag_mode"),
        HIGHLIGHTS("monitor_tag_highlights"),
        FACE_DETECTED_HINT_DISPLAYED("monitor_tag_face_detected_hint_displayed");

        private final String localizationString;

        Extra(String localizationString) {
            this.localizationString = localizationString;
        }

        @Override
        public String toString() {
            return Controller.getInstance().getLocalization().getLanguage(localizationString);
        }
    }
}
