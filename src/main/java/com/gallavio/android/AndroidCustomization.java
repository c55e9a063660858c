/*
 * Answers the client's branding and configuration queries on Android by reading values from the
 * application's resources. Most getters read a resource afresh on every call. The per-source
 * tables and the file-extension tables are built once, in the constructor, and are only read
 * afterwards. The constructor runs in a fixed order: store the context, fill the source and
 * extension tables, then check the disabled-features list. URL settings that may hold only a path
 * go through composeUrlFromUrlOrPath, which builds a full URL from the configured server scheme,
 * host and port.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorRes;

import com.gallavio.android.photoeditor.PhotoEditorManager;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.PercentageStorageLimit;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Suppression is needed because the two placeholder tables are raw Hashtables whose values are
 * cast to Box in their getters.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class AndroidCustomization implements Customization {

    // Simple class name, passed as the tag on every log call in this class.
    private final static String TAG_LOG = AndroidCustomization.class.getSimpleName();

    // Every resource read and the package-manager query go through this context.
    private final Context appContext;

    // Fixed at compile time; isNativeDataSyncEnable returns it unchanged and no resource can
    // override it.
    private final static boolean isNativeDataSyncEnable = true;

    /**
     * Source state and icons mapping
     */
    private final Hashtable<Integer, Boolean> SOURCES_ENABLE_STATE = new Hashtable<Integer, Boolean>();
    // Filled only in initSourcesInfo with one icon per registered source id, so lookups for any
    // other id return null.
    private final Hashtable<Integer, Box> SOURCES_ICON = new Hashtable<Integer, Box>();
    // Raw table of Box values keyed by source id. Contacts gets no entry here, so
    // getSourcePlaceHolderIcon(1) returns null.
    private final Hashtable SOURCES_PLACEHOLDER_ICON = new Hashtable();
    // Same keys and null behaviour as SOURCES_PLACEHOLDER_ICON, but it holds the album-style
    // placeholder images.
    private final Hashtable SOURCES_LABELS_PLACEHOLDER_ICON = new Hashtable();
    // Keys are the extension arrays read from resources. Arrays compare by identity, so get only
    // succeeds with the exact instance stored, and the lookup methods iterate over keySet to match
    // extensions.
    private final Map<String[], Box> FILE_TYPE_ICONS = new Hashtable<String[], Box>();
    // Same array-key layout as FILE_TYPE_ICONS, but each value is a color resource id rather than
    // a Box.
    private final Map<String[], Integer> FILE_TYPE_COLORS = new Hashtable<String[], Integer>();


    // The assignment must come first because initSourcesInfo and checkDisabledFeaturesArray both
    // read resources through appContext. If the disabled-features list names an unknown feature,
    // the constructor throws and no instance is created.
    public AndroidCustomization(Context context) {
        // Keep only the application context
        appContext = context.getApplicationContext();
        // Reads the enable flags once, so a later resource change does not affect isSourceActive
        // or getAvailableSources for this instance.
        initSourcesInfo();
        // Runs last, so a bad disabled-features entry fails at construction rather than later, in
        // isFeatureEnabledInsideBranding.
        checkDisabledFeaturesArray();
    }

    // Resources.getString throws Resources.NotFoundException when the id has no value; the read
    // helpers below behave the same way.
    public String readString(int key) {
        return getResources().getString(key);
    }

    private int readInteger(int key) {
        return getResources().getInteger(key);
    }

    private boolean readBoolean(int key) {
        return getResources().getBoolean(key);
    }

    public String[] readStringArray(int key) {
        return getResources().getStringArray(key);
    }

    private Resources getResources() {
        return appContext.getResources();
    }

    // Returns null for a null or empty input, so callers such as isExternalUpgradeLinkUrl can use
    // null to mean the setting is absent.
    private String composeUrlFromUrlOrPath(String urlOrPath) {
        if (StringUtil.isNullOrEmpty(urlOrPath)) {
            return null;
        }
        if (urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://")) {

            // We already have a full URL in urlOrPath
            return urlOrPath;
        } else {

            // We have just a path so we have to create the whole URL
            String scheme = readString(R.string.app_server_scheme);
            String host = readString(R.string.app_server_host);
            String port = readString(R.string.app_server_port);

            // For example, the path "/terms" becomes scheme + "://" + host + ":" + port +
            // "/terms", and the port part is dropped when the port is "80".
            return composeUrl(scheme, host, port, urlOrPath);
        }
    }

    private String composeUrl(String scheme, String host, String port, String path) {
        StringBuffer serverUrl = new StringBuffer();
        serverUrl.append(scheme).append("://").
        append(host).
        append(port.equals("80")?"" : ":" + port).
        append(path);
        return serverUrl.toString();
    }

    @Override
    public String getServerUriDefault() {
        String scheme = readString(R.string.app_server_scheme);
        String host = readString(R.string.app_server_host);
        String port = readString(R.string.app_server_port);
        String path = readString(R.string.app_server_path_sync);
        // Uses the sync path resource, so the default server URI is always built from parts and
        // never passes through the full-URL check.
        return composeUrl(scheme, host, port, path);
    }

    public String getGallavioSQLiteDbName() {
        return readString(R.string.sqlite_db_name);
    }


    public String getUserAgentName() {
        return readString(R.string.app_user_agent_prefix);
    }

    @Override
    public String[] getRefreshablesOrder() {
        return readStringArray(R.array.refreshables_ui_order);
    }


    @Override
    public boolean isSourceActive(int type) {
        // A type never registered in initSourcesInfo counts as inactive rather than causing an
        // error.
        if(SOURCES_ENABLE_STATE.containsKey(type)){
            return SOURCES_ENABLE_STATE.get(type).booleanValue();
        }
        return false;
    }

    public String getDeviceIdPrefix() {
        return readString(R.string.app_device_id_prefix);
    }

    @Override
    public boolean useBandwidthSaverContacts() {
        return readBoolean(R.bool.bandwidth_saver_for_contacts);
    }

    @Override
    public boolean useBandwidthSaverEvents() {
        return readBoolean(R.bool.bandwidth_saver_for_calendar);
    }

    @Override
    public boolean useBandwidthSaverMedia() {
        return readBoolean(R.bool.bandwidth_saver_for_media);
    }

    public boolean isDisplayNameSupported() {
        return readBoolean(R.bool.contacts_sync_supports_display_name);
    }

    @Override
    public boolean forceTraceLog() {
        // Whether the trace log level is forced, as set in the branding resources
        return readBoolean(R.bool.force_trace_log);
    }


    @Override
    public boolean isLogEnabledInSettingsScreen() {
        return readBoolean(R.bool.log_section_enabled);
    }

    @Override
    public int getBandwidthSaverStatus() {
        return readInteger(R.integer.bandwidth_saver_status_default_value);
    }

    @Override
    public boolean getSecureStuffAlertCheckBoxDefault() {
        return readBoolean(R.bool.securestuff_alert_checkbox_default);
    }

    @Override
    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault() {
        return readBoolean(R.bool.familycreate_sidemenu_alert_checkbox_default);
    }

    @Override
    public boolean getMyConnectionsCheckBoxDefault() {
        return readBoolean(R.bool.my_connections_checkbox_default);
    }
    @Override
    public int getRoamingSaverStatus() {
        return readInteger(R.integer.roaming_saver_status_default);
    }

    @Override
    public boolean sendLogEnabled() {
        return readBoolean(R.bool.send_log_enabled);
    }

    @Override
    public String getUserDefault() {
        return readString(R.string.app_default_username);
    }

    @Override
    public String getFirstName() {
        return readString(R.string.app_default_firstname);
    }

    @Override
    public String getLastName() {
        return readString(R.string.app_default_lastName);
    }

    @Override
    public String getPhoneNumber() {
        return readString(R.string.app_default_phone_number);
    }

    @Override
    public String getActiveDeviceId() {
        return readString(R.string.app_default_active_device_id);
    }

    @Override
    public String getPasswordDefault() {
        return readString(R.string.app_default_password);
    }


    @Override
    public String getCredentialsInfoDefault() {
        return readString(R.string.app_default_credinfo);
    }

    @Override
    public String getCopyright() {
        // The replace call below swaps every occurrence of the ${CURRENT_YEAR} placeholder for the
        // current year, using the device calendar.
        String ret =  readString(R.string.app_copyright);
        try {
            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            ret = ret.replace("${CURRENT_YEAR}", String.valueOf(year));
        } catch (Exception e) {
            //In case of error get string as it is
        }
        return ret;
    }

    @Override
    public boolean enableResetCommand() {
        return readBoolean(R.bool.reset_pim_command_enabled);
    }

    @Override
    public int getC2SPushDelay() {
        // The resource holds seconds and this returns milliseconds, so a value of 5 gives 5000.
        return readInteger(R.integer.c2s_push_delay)*1000;
    }

    @Override
    public boolean getTriggerC2SPushForAllSources() {
        return readBoolean(R.bool.trigger_c2s_push_for_all_sources);
    }

    @Override
    public int getMonitorStatus() {
        return readInteger(R.integer.analytics_saver_status_default);
    }

    @Override
    public int getAutoSyncPeriod() {
        return readInteger(R.integer.scheduled_sync_period);
    }

    @Override
    public int getS2CPushSmsPort() {
        return readInteger(R.integer.s2c_push_sms_port);
    }

    @Override
    public int getDefaultSyncMode() {
        return readInteger(R.integer.sync_mode_default);
    }

    @Override
    public int getDefaultSourceSyncMode(int id) {
        // Returns the same value for every id; the argument is never read.
        return 200;
    }

    @Override
    public String getVersion() {
        // A fixed string in code, not a resource value, so branding cannot change it.
        return "1.0.12";
    }

    @Override
    public String getOAuth2ClientId() {
        return readString(R.string.oauth2_client_id);
    }

    @Override
    public String getOAuth2ClientSecret() {
        return readString(R.string.oauth2_client_secret);
    }

    @Override
    public String getOAuth2RedirectUri() {
        return readString(R.string.oauth2_redirect_uri);
    }

    @Override
    public String getOAuth2Scope() {
        return readString(R.string.oauth2_scope);
    }

    @Override
    public String getOAuth2AuthTokenUri() {
        return readString(R.string.oauth2_auth_token_uri);
    }

    @Override
    public String getOAuth2AccessTokenUri() {
        return readString(R.string.oauth2_access_token_uri);
    }

    @Override
    public String getOAuth2LoggedOutUrl() {
        return readString(R.string.oauth2_logged_out_url);
    }

    @Override
    public String getOAuth2RevokeTokenUrl() {
        return readString(R.string.oauth2_revoke_token_url);
    }

    @Override
    public String getOAuth2ExtraParameters() {
        return readString(R.string.oauth2_extra_parameters);
    }

    @Override
    public boolean getOAuth2NonceValidationEnabled() {
        return readBoolean(R.bool.oauth2_nonce_validation_enabled);
    }

    @Override
    public Map<String, String> getOAuth2SignatureValidationKeys() {
        // The two arrays are paired by index: names[i] maps to values[i].
        String[] names = readStringArray(R.array.oauth2_signature_validation_keys);
        String[] values = readStringArray(R.array.oauth2_signature_validation_values);
        Map<String, String> ret = new HashMap<String, String>();
        if (names == null || values == null) return ret;
        // Stops at the shorter array, so 3 names and 2 values produce 2 entries. A repeated name
        // keeps the value with the higher index.
        for (int i = 0; i < names.length && i < values.length; ++i) {
            ret.put(names[i], values[i]);
        }
        return ret;
    }

    @Override
    public String getExternalUpgradeLinkUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.external_upgrade_url));
    }

    @Override
    public boolean isShowInactiveSubscriptionsEnabled() {
        return getResources().getBoolean(R.bool.show_inactive_subscriptions);
    }

    @Override
    public boolean isExternalUpgradeLinkUrl() {
        // True only when the upgrade URL resource is non-empty, because composeUrlFromUrlOrPath
        // returns null otherwise.
        return getExternalUpgradeLinkUrl() != null;
    }

    @Override
    public boolean externalUpgradeLinkButtonForcedToShown() {
        return readBoolean(R.bool.external_upgrade_button_forced_to_shown);
    }

    @Override
    public boolean externalUpgradeLinkWithSSOIntegration() {
        return readBoolean(R.bool.external_upgrade_with_sso_integration);
    }

    @Override
    public String externalUpgradeLinkWithSSOIntegrationCallback() {
        return readString(R.string.external_upgrade_with_sso_integration_callback);
    }

    @Override
    public boolean externalUpgradeLinkWithSSOIntegrationMenuButton() {
        return readBoolean(R.bool.external_upgrade_with_sso_integration_menu_button);
    }

    @Override
    public boolean getUseWbxml() {
        return readBoolean(R.bool.use_wbxml);
    }

    @Override
    public boolean getContactsImportEnabled() {
        return readBoolean(R.bool.contacts_import_enabled);
    }

    @Override
    public boolean getMobileSignupEnabled() {
        return readBoolean(R.bool.mobile_signup_enabled);
    }

    @Override
    public int getAuthTypeDefault() {
        return readInteger(R.integer.auth_type_default);
    }

    @Override
    public int getDefaultMSUValidationMode() {
        return readInteger(R.integer.mobile_signup_validation_mode_default);
    }

    @Override
    public boolean getAddShowPasswordField() {
        return readBoolean(R.bool.mobile_signup_add_show_password_field);
    }

    @Override
    public String getTermsAndConditionsUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.terms_and_conditions_url));
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.privacy_policy_url));
    }

    @Override
    public boolean getPrefillPhoneNumber() {
        return readBoolean(R.bool.mobile_signup_prefill_phone_number);
    }

    @Override
    public Set<Integer> getAvailableSources() {
        // Lists every registered source, enabled or not, since enabled state lives in the values.
        // This is the Hashtable's live key view, so its order is not the order of registration.
        return SOURCES_ENABLE_STATE.keySet();
    }

    @Override
    public Box getSourceIcon(int dataSource) {
        return SOURCES_ICON.get(dataSource);
    }

    @Override
    public Box getSourcePlaceHolderIcon(int dataSource) {
        // The cast relies on initSourcesInfo putting only Box values into this raw table.
        return (Box)SOURCES_PLACEHOLDER_ICON.get(dataSource);
    }

    @Override
    public Box getSourceLabelsPlaceHolderIcon(int dataSource) {
        return (Box)SOURCES_LABELS_PLACEHOLDER_ICON.get(dataSource);
    }

    @Override
    public StorageLimit getStorageLimit() {
        // Builds a new limit object on each call from the current threshold resource.
        return new PercentageStorageLimit(readInteger(R.integer.local_storage_safety_threshold));
    }

    @Override
    public long getMaxAllowedFileSizeForItems() {
        String maxFileSize = readString(R.string.max_file_size_for_local_items);
        // The string resource is parsed as a decimal long. A non-numeric value throws
        // NumberFormatException to the caller.
        return Long.valueOf(maxFileSize);
    }

    @Override
    public long getMaxAllowedFileSizeThresholdForBWS() {
        String maxFileSize = readString(R.string.bandwidth_saver_large_items_max_file_size);
        return Long.valueOf(maxFileSize);
    }

    @Override
    public int getUploadPermanentErrorsLimit() {
        return readInteger(R.integer.upload_permanent_error_limit);
    }

    @Override
    public String getPortalURL() {
        return readString( R.string.portal_url);
    }

    @Override
    public String getDataPlanUrl() {
        return readString(R.string.app_data_plan_url);
    }

    @Override
    public int getMaxThumbnailsCountInMainScreen() {
        return readInteger( R.integer.max_thumbnails_count_in_main_screen);
    }

    // The whole argument is compared, ignoring case, with each listed extension. Tables are
    // searched in Hashtable order, so an extension listed in two arrays matches whichever table
    // comes up first.
    @Override
    public Box getFilePreviewIcon(String filePath) {
        if (filePath != null) {
            for (String[] extensions : FILE_TYPE_ICONS.keySet()) {
                for (String extension : extensions) {
                    if (filePath.equalsIgnoreCase(extension)) {
                        return FILE_TYPE_ICONS.get(extensions);
                    }
                }
            }
        }
        // Both a null argument and a non-matching one fall back to the unknown-file icon, so this
        // method never returns null.
        return new Box(R.drawable.unknown);
    }

    @Override
    @ColorRes
    public int getFileThumbnailIconColor(String filePath) {
        if(filePath != null)
        {
            for(String[] extensions:FILE_TYPE_COLORS.keySet()) {
                for(String extension:extensions) {
                    if(filePath.equalsIgnoreCase(extension))
                    {
                        // Auto-unboxing is safe here because every value put into FILE_TYPE_COLORS
                        // is an int color id.
                        return FILE_TYPE_COLORS.get(extensions);
                    }
                }
            }
        }
        return R.color.files_color_unknown;
    }

    @Override
    public boolean isAudio(String extension){
        String[] extensions = readStringArray(R.array.extensions_music);
        for(String e:extensions){
            if (e.equalsIgnoreCase(extension)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInteractiveSetupEnabled() {
        return readBoolean(R.bool.interactive_setup_enabled);
    }

    @Override
    public boolean getUseLowerCaseForUILabels() {
        return readBoolean( R.bool.use_lower_case_for_ui_labels);
    }

    @Override
    public boolean isSubscriptionCancelShown() {
        return readBoolean(R.bool.cancel_subscription_button_enabled);
    }

    @Override
    public boolean isTerminateServiceButtonShown() {
        return readBoolean(R.bool.terminate_service_button_enabled);
    }

    @Override
    public boolean isSubscriptionButtonAvailable() {
        return readBoolean(R.bool.subscriptions_button_in_account_screen_enabled);
    }

    @Override
    public boolean isTermsAndConditionsShownAtLogin() {
        return readBoolean(R.bool.terms_and_conditions_in_login_screen_enabled);
    }

    @Override
    public boolean isSslCertificateSkipped() {
        return readBoolean(R.bool.ssl_certificate_skipped);
    }

    @Override
    public boolean isSslCertificateCustomized() {
        return readBoolean(R.bool.ssl_certificate_customized);
    }

    @Override
    public boolean isSignupFromExternalUrlAvailable() {
        // True only when the signup URL resource is non-empty after composeUrlFromUrlOrPath has
        // expanded it.
        return StringUtil.isNotNullNorEmpty(getSignupUrl());
    }

    @Override
    public String getSignupUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.signup_web_view_url));
    }

    @Override
    public String getSignupCallback() {
        return readString(R.string.signup_web_view_callback);
    }

    @Override
    public boolean isCredentialsRecoveryFromUrlAvailable() {
        return readBoolean(R.bool.credentials_recovery_from_url);
    }

    @Override
    public String getCredentialsRecoveryUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.credentials_recovery_url));
    }

    @Override
    public boolean isPasswordChangeFromUrlAvailable() {
        return readBoolean(R.bool.change_password_from_url);
    }

    @Override
    public String getPasswordChangeUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.change_password_url));
    }

    public int getInvitationToRateMinLaunchesUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_launches_until_prompt);
    }

    public int getInvitationToRateMinDaysUntilPrompt() {
        return readInteger(R.integer.invitation_to_rate_min_days_until_prompt);
    }

    public String getInvitationToRateUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.invitation_to_rate_url));
    }

    @Override
    public boolean isEmailRequestScreenEnabled() {
        return readBoolean(R.bool.email_request_screen_enabled);
    }

    @Override
    public boolean isNativeShareAllowed() {
        return readBoolean(R.bool.is_native_share_allowed);
    }

    // Enable flags, source icons and extension tables are all read here once, during construction;
    // the other getters read resources on every call.
    private void initSourcesInfo() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Initializing sources info");
        }

        // Contacts source
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + 1);
        }
        // Contacts is registered under the literal id 1 and gets only an enable flag and an icon,
        // with no placeholder entries.
        SOURCES_ENABLE_STATE.put(1, readBoolean(R.bool.contacts_enabled));
        SOURCES_ICON.put(1, new Box(R.drawable.contact));

        // Gallery source
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + RefreshablePluginManager.GALLERY_ID);
        }
        SOURCES_ENABLE_STATE.put(RefreshablePluginManager.GALLERY_ID, readBoolean(R.bool.gallery_enabled));
        SOURCES_ICON.put(RefreshablePluginManager.GALLERY_ID, new Box(R.drawable.empty_gallery));
        // The gallery uses the same drawable for its main icon and its placeholder, but a separate
        // album drawable for the labels placeholder.
        SOURCES_PLACEHOLDER_ICON.put(RefreshablePluginManager.GALLERY_ID, new Box(R.drawable.empty_gallery));
        SOURCES_LABELS_PLACEHOLDER_ICON.put(RefreshablePluginManager.GALLERY_ID, new Box(R.drawable.empty_gallery_album));

        // Music source
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + RefreshablePluginManager.MUSIC_ID);
        }
        SOURCES_ENABLE_STATE.put(RefreshablePluginManager.MUSIC_ID, readBoolean(R.bool.music_enabled));
        SOURCES_ICON.put(RefreshablePluginManager.MUSIC_ID, new Box(R.drawable.empty_music));
        SOURCES_PLACEHOLDER_ICON.put(RefreshablePluginManager.MUSIC_ID, new Box(R.drawable.empty_music));
        SOURCES_LABELS_PLACEHOLDER_ICON.put(RefreshablePluginManager.MUSIC_ID, new Box(R.drawable.empty_music_album));

        // Each call reads its array as a separate key instance. The document and text arrays both
        // map to the doc icon, and the image and video arrays both map to the media icon.
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_archive), new Box(R.drawable.archive));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_document), new Box(R.drawable.doc));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_pdf), new Box(R.drawable.pdf));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_image), new Box(R.drawable.media));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_music), new Box(R.drawable.music_thumbnail));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_presentation), new Box(R.drawable.presentation));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_spreadsheet), new Box(R.drawable.spreadsheet));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_text), new Box(R.drawable.doc));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_video), new Box(R.drawable.media));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_webpage), new Box(R.drawable.html));
        FILE_TYPE_ICONS.put(readStringArray(R.array.extensions_snapshot_backup), new Box(R.drawable.restore_backup));

        // Covers the same eleven arrays as the icon table. The snapshot-backup extensions map to
        // the unknown color, the same color used when nothing matches.
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_document), R.color.files_color_document);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_pdf), R.color.files_color_pdf_document);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_spreadsheet), R.color.files_color_spreadsheet);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_image), R.color.files_color_image);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_text), R.color.files_color_text);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_video), R.color.files_color_video);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_archive), R.color.files_color_archive);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_webpage), R.color.files_color_webpage);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_music), R.color.files_color_music);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_presentation), R.color.files_color_presentation);
        FILE_TYPE_COLORS.put(readStringArray(R.array.extensions_snapshot_backup), R.color.files_color_unknown);

        // Files source
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Initializing source: " + RefreshablePluginManager.FILES_ID);
        }
        // Registered after the extension tables are filled, with its own placeholder drawables for
        // items and for sets.
        SOURCES_ENABLE_STATE.put(RefreshablePluginManager.FILES_ID, readBoolean(R.bool.files_enabled));
        SOURCES_ICON.put(RefreshablePluginManager.FILES_ID, new Box(R.drawable.empty_docs));
        SOURCES_PLACEHOLDER_ICON.put(RefreshablePluginManager.FILES_ID, new Box(R.drawable.empty_docs));
        SOURCES_LABELS_PLACEHOLDER_ICON.put(RefreshablePluginManager.FILES_ID, new Box(R.drawable.empty_sets));

  }

    public boolean isWakeLockEnabled() {
        return readBoolean(R.bool.use_wake_lock);
    }

    @Override
    public boolean isMonitorFrameworkEnabled() {
        return readBoolean(R.bool.monitor_enabled);
    }

    @Override
    public boolean isSimpleSetup() {
        return readBoolean(R.bool.simple_setup_enabled);
    }

    @Override
    public String getHelpFromUrl() {
        // Returned exactly as stored, without composeUrlFromUrlOrPath, so a bare path is not
        // expanded into a full URL.
        return readString(R.string.help_web_view_url);
    }

    @Override
    public String getHelpCallback() {
        return readString(R.string.help_web_view_callback);
    }

    @Override
    public String getFirstRunAndLoginUrl() {
        return  readString(R.string.first_run_and_login_web_view_url);
    }

    @Override
    public String getFirstRunAndLoginCallbackUrl() {
        return readString(R.string.first_run_and_login_web_view_callback_url);
    }

    @Override
    public int pickColorForTrackIcon(long colorSeed) {
        TypedArray colors = getResources().obtainTypedArray(R.array.track_icon_colors_rgb);
        // The cast binds before %, so the seed is cut to int and then reduced modulo the palette
        // size into a non-negative index. For example, seed 10 with 4 colors picks index 2.
        int count = colors.length();
        int color = colors.getColor(((int) colorSeed % count + count) % count, 0);
        // Returns the typed array to the framework for reuse. The color is read before this call,
        // because colors must not be used after recycle.
        colors.recycle();
        return color;
    }

    public String[] getSupportedNativeAccounts() {
        return getResources().getStringArray(R.array.nativeaddressbook);
    }

    @Override
    public int getAutoServiceAlarmPeriod() {
        return readInteger( R.integer.scheduled_service_alarm_period);
    }

    @Override
    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return readBoolean(R.bool.automatic_import_items_into_digital_life);
    }

    @Override
    public int getFaceDetectionMinimalFaceNumber() {
        return readInteger( R.integer.face_detection_minimal_face_number);
    }

    @Override
    public boolean isFaceDetectionEnabled() {
        return readBoolean(R.bool.face_detection_enabled);
    }

    @Override
    public String getChromecastCastApiId() {
        return readString(R.string.chromecast_cast_api_id);
    }

    @Override
    public boolean isExpandPhoneAlertEnabled() {
        return readBoolean(R.bool.expandphone_alert_enabled);
    }

    @Override
    public long getExpandPhoneAlertThreshold() {
        // The resource is an integer widened to long, so values above int range cannot be
        // configured.
        return readInteger(R.integer.expandphone_alert_threshold);
    }

    @Override
    public boolean isOauthWithAuthInBody() {
        return readBoolean(R.bool.oauth2_authentication_in_body);
    }

    @Override
    public boolean isUsingCustomTitleFont() {
        return readBoolean(R.bool.use_custom_title_font);
    }

    @Override
    public boolean isUsingCustomFont() {
        return readBoolean(R.bool.use_custom_font);
    }

    @Override
    public boolean isUsingPhotoEditingSDK() {
        // Any exception from the photo-editor manager is reported as false, so callers never see
        // the failure.
        try {
            return PhotoEditorManager.getInstance().isUsingPhotoEditingSDK(appContext);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isShowIntroScreen() {
        return readBoolean(R.bool.show_intro_screen);
    }

    @Override
    public boolean isPrivacyEntryInConfigurationScreen() {
        return readBoolean(R.bool.configuration_screen_privacy_enabled);
    }

    @Override
    public OAuthLoginScreenType getOauthLoginScreenType() {
        try {
            String loginScreenSuggestion = readString(R.string.oauth_login_screen_type);
            // The value is upper-cased with the default locale before the enum lookup, so
            // "webview" resolves to WEBVIEW.
            return OAuthLoginScreenType.valueOf(loginScreenSuggestion.toUpperCase());
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "unable to find suggested oauth login type, returning webview");
            return OAuthLoginScreenType.WEBVIEW;
        }
    }

    @Override
    public MainScreenController.WidgetId getHomeWidgetId() {
        try {
            String id = readString(R.string.home_default_widget_id);
            // Unlike the login screen type, this is not upper-cased, so the resource must spell
            // the enum constant exactly.
            return MainScreenController.WidgetId.valueOf(id);
        } catch (Throwable e) {
            // Reads the resource a second time for the message. If the first read failed because
            // the resource is missing, this read throws as well and escapes the handler.
            Log.error(TAG_LOG, "Failed to compute widget id from: " + readString(R.string.home_default_widget_id));
            return MainScreenController.WidgetId.GALLERY_WIDGET;
        }
    }

    @Override
    public boolean isSMSBackupEnabled() {
        boolean isSdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // All three conditions must hold: the branding flag, a device with the telephony feature,
        // and Android KitKat or newer.
        return readBoolean(R.bool.enable_sms_backup) && isSimSupported() && isSdkSupported;
    }

    @Override
    public int getSnapshotAutoBackupPeriod() {
        return readInteger(R.integer.scheduled_backup_period);
    }

    private boolean isSimSupported() {
        // Checks the telephony system feature, not whether a SIM card is present.
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public String getSSOLoginActivityName(){
        return readString(R.string.sso_login_activity_full_name);
    }

    @Override
    public String getSSOLogoutActivityName(){
        return readString(R.string.sso_logout_activity_full_name);
    }

    @Override
    public String getSSOOAuth2AuthenticatorClassName() {return readString(R.string.sso_oauth2_authenticator_full_name);}

    @Override
    public String getFirebaseSDKWrapperClassName() {return readString(R.string.firebase_sdk_wrapper_class_name);}

    @Override
    public String getMobileConnectLoginUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.mobile_connect_login_url));
    }

    @Override
    public String getPrivacyPageUrl() {
        return composeUrlFromUrlOrPath(readString(R.string.privacy_page_url));
    }

    @Override
    public boolean getImportAllOnFirstScan() {
        return readBoolean(R.bool.import_all_on_first_scan);
    }

    @Override
    public String getExternalUpgradeLinkWithSSOIntegrationParameterName() {
        return readString(R.string.external_upgrade_with_sso_integration_parameter_name);
    }

    // If the disabled-features array is missing entirely, nothing is checked and construction
    // continues.
    private void checkDisabledFeaturesArray() {
        String[] disabledFeatures;
        try {
            disabledFeatures =
                    appContext.getResources().getStringArray(R.array.disabled_features);
        } catch (Resources.NotFoundException e) {
            return;
        }
        for (String feature : disabledFeatures) {
            try {
                // Each entry must be the exact name of a ServerCaps.Feature constant, matched case
                // sensitively.
                ServerCaps.Feature.valueOf(feature);
            } catch (IllegalArgumentException e) {
                // A misspelled entry stops construction with a message naming the bad value,
                // instead of letting the feature stay enabled without notice.
                throw new RuntimeException(
                        String.format(
                                "Feature %s does not exist but it is present " +
                                        "inside 'disabled_features' branding parameter",
                                feature));
            }
        }
    }

    @Override
    public boolean isFeatureEnabledInsideBranding(ServerCaps.Feature name) {
        try {
            // A feature counts as enabled unless its toString value appears in the
            // disabled-features array, which is read on every call.
            return !Arrays
                    .asList(appContext.getResources().getStringArray(R.array.disabled_features))
                    .contains(name.toString());
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Cannot understand if this feature is enabled branding side. Return true: " +  name, ex);
            return true;
        }
    }

    @Override
    public String[] getBottomBarTabNames() {
        return readStringArray(R.array.bottom_bar_tabs);
    }

    @Override
    public boolean isNativeDataSyncEnable(){
        return isNativeDataSyncEnable;
    }

    @Override
    public String getDBDirectory(){
        return null;
    }

}
