/*
 * Holds the app settings in two ways. A core set of fields (server address, credentials, auth
 * type, log level, saver statuses, automatic import) lives in memory: load() fills it from storage
 * and save() writes it back and commits. Most other settings go straight to storage through the
 * typed key helpers on every call. All storage passes through the subclass's loadKey, saveKey and
 * commit, which hold only strings, so ints, longs, booleans and byte arrays are converted on the
 * way in and out. Some direct writes commit at once (face feature, upgrades, label origins), while
 * the others wait for a later commit(); the setters of the saver, import and credential-check
 * flags also post a ConfigurationChangeMessage on the bus.
 */
package com.gallavio.client.configuration;

import android.content.Context;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileModel;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.upgrade.easy.EasyUpgradersController.FeatureUpgrade;
import com.gallavio.dal.FaceFeatureRepository.FaceFeatureInfo;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.FirebaseCredentials;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.sync.SyncConfig;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import io.reactivex.Maybe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The stored settings of the app: credentials, server address, user and device data, upgrade
 * flags and the many small flags of the screens. Values are kept in memory, read by load() and
 * written by save(); the platform subclass keeps them as string key/value pairs.
 */
public abstract class Configuration implements com.gallavio.sync.ServerUrlProvider {

    private static final String TAG_LOG = "Configuration";

    // Change types sent with a ConfigurationChangeMessage
    public static final int CHANGE_BANDWIDTH_SAVER = 1;
    /**
     * Sent by setCredentialsCheckPending.
     */
    public static final int CHANGE_CREDENTIALS = 2;
    /**
     * Sent by setAutomaticImportItemsIntoDigitalLife.
     */
    public static final int CHANGE_AUTOMATIC_IMPORT = 3;
    public static final int CHANGE_PLUGIN = 4;
    /**
     * Sent by setRoamingSaverStatus; CHANGE_BANDWIDTH_SAVER above is sent by
     * setBandwidthSaverStatus.
     */
    public static final int CHANGE_ROAMING_SAVER = 5;

    /**
     * The presence of this key marks a stored configuration: load() treats a missing version as a
     * first run and reads nothing else.
     */
    private static final String CONF_KEY_VERSION = "VERSION";
    private static final String CONF_KEY_SYNC_URL = "SYNC_URL";
    private static final String CONF_KEY_USERNAME = "USERNAME";
    private static final String CONF_KEY_PASSWORD = "PASSWORD";
    private static final String CONF_KEY_CREDENTIALS_INFO = "CREDENTIALS_INFO";
    private static final String CONF_KEY_AUTH_TYPE = "AUTH_TYPE";
    /**
     * Holds the OAuth2 credentials as the JSON text produced by OAuth2Credentials.getJSON and read
     * back through setJSON.
     */
    private static final String CONF_KEY_OAUTH2_CREDENTIALS = "OAUTH2_CREDENTIALS";
    /**
     * Holds the Base64 of the Firebase credentials' JSON, which the credentials provider decodes
     * to read id_token and authorization_field.
     */
    private static final String CONF_KEY_FIREBASE_TOKEN = "FIREBASE_TOKEN";
    private static final String CONF_KEY_USERID = "USERID";
    /**
     * Written by getDeviceId the first time an id is chosen, and returned as is on later calls.
     */
    private static final String CONF_KEY_DEVICE_ID = "DEVICE_ID";
    private static final String CONF_KEY_CLIENT_NONCE = "CLIENT_NONCE";
    private static final String CONF_KEY_SERVER_DEVINF = "SERVER_DEVINF";
    private static final String CONF_KEY_FORCE_SERVER_CAPS_REQUEST = "FORCE_SERVER_CAPS_REQUEST";
    private static final String CONF_KEY_LOG_LEVEL = "LOG_LEVEL";
    private static final String CONF_KEY_CREDENTIALS_CHECK_PENDING = "CREDENTIALS_CHECK_PENDING";
    private static final String CONF_KEY_BANDWIDTH_SAVER_STATUS = "BANDWIDTH_SAVER_STATUS";
    private static final String CONF_KEY_ROAMING_SAVER_STATUS = "ROAMING_SAVER_STATUS";
    private static final String CONF_KEY_PROFILE_JSON = "PROFILE_JSON";
    private static final String CONF_KEY_SYSTEM_INFORMATION_JSON = "SYSTEM_INFORMATION_JSON";
    private static final String CONF_KEY_USER_PICTURE = "USER_PICTURE";
    private static final String CONF_KEY_GCM_TOKEN = "GCM_TOKEN";
    private static final String CONF_KEY_LAST_CRASH_REPORT = "LAST_CRASH_REPORT";
    /**
     * Storage figures cached as longs under these keys; their getters return -1 (false for the
     * unlimited flag) when nothing was cached.
     */
    private static final String CONF_KEY_OLD_SPACE_QUOTA = "OldSpaceQuota";
    private static final String CONF_KEY_OLD_SPACE_USED = "OldSpaceUsed";
    private static final String CONF_KEY_OLD_SPACE_FREE = "OldSpaceFree";
    private static final String CONF_KEY_OLD_SPACE_SOFT_DELETED = "OldSpaceSoftDeleted";
    private static final String CONF_KEY_OLD_SPACE_IS_UNLIMITED = "OldSpaceIsUnlimited";
    private static final String CONF_KEY_AUTO_UPLOAD_BUCKET_IDS = "AUTO_UPLOAD_BUCKET_IDS";
    /**
     * Prefix completed by a folder uri, so each watched folder has its own timestamp key.
     */
    private static final String CONF_KEY_WATCH_FOLDER_TIMESTAMP = "WATCH_FOLDER_TIMESTAMP-";
    /**
     * Prefix completed by a FeatureUpgrade enum name, one completion flag per upgrade.
     */
    private static final String CONF_KEY_FEATURE_UPGRADE = "FEATURE_UPGRADE-";
    private static final String CONF_KEY_PENDING_LABEL_ORIGIN_REFETCH = "PENDING_LABEL_ORIGIN_REFETCH";
    private static final String CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE = "LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE";
    private static final String CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP = "LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP";
    private static final String CONF_KEY_FACE_FEATURE_QUESTION_DISPLAYED = "FACE_FEATURE_QUESTION_DISPLAYED";
    private static final String CONF_KEY_FACE_FEATURE_CONSENT_GIVEN = "FACE_FEATURE_CONSENT_GIVEN";
    /**
     * Prefix completed by a source id; the value is a Base64-encoded byte array.
     */
    private static final String CONF_KEY_SOURCE_CONFIG = "SOURCE_CONFIG";

    /**
     * Written under VERSION by every save(); load() only checks that some version exists, not its
     * value.
     */
    public static final String CONF_VERSION = "1";

    protected Customization customization;
    protected RefreshablePluginManager refreshablePluginManager;
    /**
     * Set later through setController; the monitor methods skip their work while it is null.
     */
    protected Controller controller;

    /**
     * Created lazily by getDeviceInfo through the subclass, then reused.
     */
    private DeviceInfo deviceInfo;
    /**
     * Cached SyncML settings; setSyncUrl and load() drop the cache, and getSyncConfig refreshes
     * its fields on each call anyway.
     */
    private SyncConfig syncConfig;
    /**
     * Built once on first use, with the device id and WBXML choice of that moment.
     */
    private DeviceConfig deviceConfig;
    /**
     * One provider for the lifetime of this object; it reads the credential fields below on each
     * call and writes them back on updates.
     */
    private final ConfigurationCredentialsProvider credentialsProvider = new ConfigurationCredentialsProvider();

    // Values held in memory between load() and save()
    protected String syncUrl;
    protected String username;
    protected String password;
    protected String credentialsInfo;
    protected int authType;
    protected String oauth2Credentials;
    protected String firebaseToken;
    protected String clientNonce;
    protected DevInf serverDevInf;
    protected boolean forceServerCapsRequest;
    /**
     * The stored level, in force whenever no temporary level is set.
     */
    protected int logLevel = Log.INFO;
    /**
     * -2 means no temporary level: setTempLogLevel replaces it, restoreLogLevel puts -2 back, and
     * getLogLevel compares against it.
     */
    private int tempLogLevel = -2;
    /**
     * Starts true, and load() also falls back to true when the key was never stored, so a user
     * counts as unchecked until false is set and saved.
     */
    protected boolean credentialsCheckPending = true;
    protected int bandwidthSaverStatus;
    protected int roamingSaverStatus;
    /**
     * Unlike the other fields, its storage key is written inline in load() and save() rather than
     * as a constant.
     */
    protected boolean automaticImportItemsIntoDigitalLife;

    public Configuration(Customization customization, RefreshablePluginManager refreshablePluginManager) {
        this.customization = customization;
        this.refreshablePluginManager = refreshablePluginManager;
        // Defaults come first, so every getter has a value before load() runs; a save() before
        // load() would write these defaults over the stored values.
        setDefaults();
    }

    // ------------------------------------------------------------------ platform storage

    /**
     * Returns the stored value of a key, or null when the key was never saved.
     */
    protected abstract String loadKey(String key);

    /**
     * Stores a value for a key; a null value removes the key.
     */
    protected abstract void saveKey(String key, String value);

    /**
     * Makes every saved key permanent.
     */
    protected abstract boolean commit();

    /**
     * Called by getDeviceInfo, which caches the result.
     */
    protected abstract DeviceInfo createDeviceInfo();

    public abstract Context getAppContext();

    public abstract File getCacheDir();

    public abstract String getUserAgent();

    // ------------------------------------------------------------------ typed keys

    public String loadStringKey(String key, String defaultValue) {
        // A stored value is returned as is; only a missing key, read as null, falls back to the
        // default.
        String value = loadKey(key);
        return value != null ? value : defaultValue;
    }

    public void saveStringKey(String key, String value) {
        saveKey(key, value);
    }

    public int loadIntKey(String key, int defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        // A value that does not parse, e.g. "abc" or "3000000000" (beyond int range), is logged
        // and replaced by the default rather than thrown.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid int value for key " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveIntKey(String key, int value) {
        saveKey(key, String.valueOf(value));
    }

    public long loadLongKey(String key, long defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        // Same rule as for ints: unparseable text is logged and the default returned.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.error(TAG_LOG, "Invalid long value for key " + key + ": " + value);
            return defaultValue;
        }
    }

    public void saveLongKey(String key, long value) {
        saveKey(key, String.valueOf(value));
    }

    public boolean loadBooleanKey(String key, boolean defaultValue) {
        String value = loadKey(key);
        // Any stored text other than exactly "true" reads as false, e.g. "TRUE" or "1"; only a
        // missing key gives the default.
        return value != null ? "true".equals(value) : defaultValue;
    }

    public void saveBooleanKey(String key, boolean value) {
        saveKey(key, value ? "true" : "false");
    }

    public byte[] loadByteArrayKey(String key, byte[] defaultValue) {
        String value = loadKey(key);
        if (value == null) {
            return defaultValue;
        }
        // The stored text is decoded from Base64, the form saveByteArrayKey writes.
        return Base64.decode(value);
    }

    public void saveByteArrayKey(String key, byte[] value) {
        // A null array removes the key, so a later load returns the caller's default.
        saveKey(key, value != null ? new String(Base64.encode(value)) : null);
    }

    // ------------------------------------------------------------------ load and save

    private void setDefaults() {
        // Only the fields with a customization default are set here; logLevel and
        // credentialsCheckPending keep their field initializers, and the OAuth2, Firebase and
        // nonce strings start null.
        syncUrl = customization.getServerUriDefault();
        username = customization.getUserDefault();
        password = customization.getPasswordDefault();
        credentialsInfo = customization.getCredentialsInfoDefault();
        authType = customization.getAuthTypeDefault();
        bandwidthSaverStatus = customization.getBandwidthSaverStatus();
        roamingSaverStatus = customization.getRoamingSaverStatus();
        automaticImportItemsIntoDigitalLife = customization.isAutomaticImportItemsIntoDigitalLife();
    }

    /**
     * Reads the stored configuration. Returns false when nothing was stored yet (first run); the
     * defaults from the customization are kept then.
     */
    public boolean load() {
        String version = loadKey(CONF_KEY_VERSION);
        if (version == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "No configuration stored, using defaults");
            }
            // The fields keep the defaults set in the constructor.
            return false;
        }
        // Each key falls back to the same customization default that setDefaults uses, so a key
        // missing from storage still gets that default.
        syncUrl = loadStringKey(CONF_KEY_SYNC_URL, customization.getServerUriDefault());
        username = loadStringKey(CONF_KEY_USERNAME, customization.getUserDefault());
        password = loadStringKey(CONF_KEY_PASSWORD, customization.getPasswordDefault());
        credentialsInfo = loadStringKey(CONF_KEY_CREDENTIALS_INFO, customization.getCredentialsInfoDefault());
        authType = loadIntKey(CONF_KEY_AUTH_TYPE, customization.getAuthTypeDefault());
        // These three have no customization default, so a missing key leaves them null.
        oauth2Credentials = loadStringKey(CONF_KEY_OAUTH2_CREDENTIALS, null);
        firebaseToken = loadStringKey(CONF_KEY_FIREBASE_TOKEN, null);
        clientNonce = loadStringKey(CONF_KEY_CLIENT_NONCE, null);
        forceServerCapsRequest = loadBooleanKey(CONF_KEY_FORCE_SERVER_CAPS_REQUEST, false);
        logLevel = loadIntKey(CONF_KEY_LOG_LEVEL, Log.INFO);
        // Without a stored value the credentials count as not yet checked.
        credentialsCheckPending = loadBooleanKey(CONF_KEY_CREDENTIALS_CHECK_PENDING, true);
        bandwidthSaverStatus = loadIntKey(CONF_KEY_BANDWIDTH_SAVER_STATUS, customization.getBandwidthSaverStatus());
        roamingSaverStatus = loadIntKey(CONF_KEY_ROAMING_SAVER_STATUS, customization.getRoamingSaverStatus());
        automaticImportItemsIntoDigitalLife = loadBooleanKey("AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE",
                customization.isAutomaticImportItemsIntoDigitalLife());
        // Drops the cached SyncConfig; getSyncConfig builds a new one from the loaded values on
        // its next call.
        syncConfig = null;
        return true;
    }

    /**
     * Writes the configuration held in memory and commits it.
     */
    public void save() {
        // Writing the version is what lets the next load() find this configuration and read the
        // keys below.
        saveStringKey(CONF_KEY_VERSION, CONF_VERSION);
        saveStringKey(CONF_KEY_SYNC_URL, syncUrl);
        saveStringKey(CONF_KEY_USERNAME, username);
        saveStringKey(CONF_KEY_PASSWORD, password);
        saveStringKey(CONF_KEY_CREDENTIALS_INFO, credentialsInfo);
        saveIntKey(CONF_KEY_AUTH_TYPE, authType);
        // A null OAuth2 or Firebase value removes its key, per saveKey's rule.
        saveStringKey(CONF_KEY_OAUTH2_CREDENTIALS, oauth2Credentials);
        saveStringKey(CONF_KEY_FIREBASE_TOKEN, firebaseToken);
        saveStringKey(CONF_KEY_CLIENT_NONCE, clientNonce);
        saveBooleanKey(CONF_KEY_FORCE_SERVER_CAPS_REQUEST, forceServerCapsRequest);
        saveIntKey(CONF_KEY_LOG_LEVEL, logLevel);
        saveBooleanKey(CONF_KEY_CREDENTIALS_CHECK_PENDING, credentialsCheckPending);
        saveIntKey(CONF_KEY_BANDWIDTH_SAVER_STATUS, bandwidthSaverStatus);
        saveIntKey(CONF_KEY_ROAMING_SAVER_STATUS, roamingSaverStatus);
        saveBooleanKey("AUTOMATIC_IMPORT_ITEMS_INTO_DIGITAL_LIFE", automaticImportItemsIntoDigitalLife);
        // One commit covers all the writes above, including any direct key writes made earlier
        // without a commit.
        commit();
    }

    /**
     * Saves the plugin's config together with the rest of the configuration.
     */
    public void save(SourcePlugin plugin) {
        // The plugin's own config is saved first; the save() that follows then writes and commits
        // the rest.
        plugin.getConfig().save();
        save();
    }

    /**
     * Forgets the previous user's data. The server address, the credentials and the profile are
     * kept: after a login they are those of the user who just signed in (the callers store his profile).
     */
    public void resetUserPreferences() {
        // Null removes each key; save() then commits these removals together with the in-memory
        // fields.
        saveStringKey(CONF_KEY_USERID, null);
        saveStringKey(CONF_KEY_USER_PICTURE, null);
        saveStringKey(CONF_KEY_GCM_TOKEN, null);
        save();
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    // ------------------------------------------------------------------ server and credentials

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        // Kept in memory only; save() writes it.
        this.syncUrl = syncUrl;
        this.syncConfig = null;
    }

    /**
     * The address of the server without the sync path, for example "https://host:8443".
     */
    public String getBaseServerAddress() {
        return StringUtil.extractAddressFromUrl(syncUrl);
    }

    public String getUsername() {
        return username;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        // Memory only until save(); each update method of the credentials provider also sets it.
        this.authType = authType;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public String getOAuth2AccessToken() {
        // Parses the stored JSON on each call; null when none is stored or it cannot be read.
        OAuth2Credentials credentials = readOAuth2Credentials();
        return credentials != null ? credentials.getAccessToken() : null;
    }

    public String getOAuth2RefreshToken() {
        OAuth2Credentials credentials = readOAuth2Credentials();
        return credentials != null ? credentials.getRefreshToken() : null;
    }

    private OAuth2Credentials readOAuth2Credentials() {
        if (StringUtil.isNullOrEmpty(oauth2Credentials)) {
            return null;
        }
        try {
            // setJSON then fills this object from the stored JSON text.
            OAuth2Credentials credentials = new OAuth2Credentials(null, null, null, 0, null, 0);
            credentials.setJSON(oauth2Credentials);
            return credentials;
        } catch (JSONException e) {
            // Unreadable JSON is logged and treated as no credentials.
            Log.error(TAG_LOG, "Cannot read the stored OAuth2 credentials", e);
            return null;
        }
    }

    public boolean isCredentialsCheckPending() {
        return credentialsCheckPending;
    }

    public void setCredentialsCheckPending(boolean credentialsCheckPending) {
        // Bus listeners learn of the change at once, while storage gets it only at the next
        // save().
        this.credentialsCheckPending = credentialsCheckPending;
        sendChangeMessage(CHANGE_CREDENTIALS);
    }

    public String getDeviceId() {
        // Order of preference: the stored id, then the customization's active device id, then a
        // random UUID; whichever is chosen is stored so later calls return the same id.
        String deviceId = loadKey(CONF_KEY_DEVICE_ID);
        if (deviceId == null) {
            deviceId = customization.getActiveDeviceId();
            if (StringUtil.isNullOrEmpty(deviceId)) {
                deviceId = java.util.UUID.randomUUID().toString();
            }
            // Stored without a commit of its own.
            saveKey(CONF_KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = createDeviceInfo();
        }
        return deviceInfo;
    }

    /**
     * The SyncML settings built from the server address, the credentials and the stored nonce.
     */
    public SyncConfig getSyncConfig() {
        if (syncConfig == null) {
            syncConfig = new SyncConfig();
        }
        // Fields are copied on every call, so a cached object still follows later changes to the
        // address, credentials or nonce.
        syncConfig.syncUrl = syncUrl;
        syncConfig.userName = username;
        syncConfig.password = password;
        syncConfig.userAgent = getUserAgent();
        syncConfig.clientNonce = clientNonce;
        return syncConfig;
    }

    public DeviceConfig getDeviceConfig() {
        if (deviceConfig == null) {
            deviceConfig = new DeviceConfig();
            // Uses getDeviceId, which may create and store the id on this first call.
            deviceConfig.setDevID(getDeviceId());
            deviceConfig.setWBXML(customization.getUseWbxml());
        }
        return deviceConfig;
    }

    public void setClientNonce(String clientNonce) {
        // Memory only until save(), which writes it under CLIENT_NONCE.
        this.clientNonce = clientNonce;
    }

    public DevInf getServerDevInf() {
        return serverDevInf;
    }

    public void setServerDevInf(DevInf serverDevInf) {
        // Memory only: neither load() nor save() reads or writes it.
        this.serverDevInf = serverDevInf;
    }

    public boolean getForceServerCapsRequest() {
        return forceServerCapsRequest;
    }

    public void setForceServerCapsRequest(boolean forceServerCapsRequest) {
        // Persisted by save() and restored by load().
        this.forceServerCapsRequest = forceServerCapsRequest;
    }

    // ------------------------------------------------------------------ log

    public int getLogLevel() {
        // A temporary level, when set, takes precedence over the stored one.
        return tempLogLevel != -2 ? tempLogLevel : logLevel;
    }

    public void setLogLevel(int logLevel) {
        // Only the stored value changes; the level active in Log stays as it is until
        // restoreLogLevel applies this one.
        this.logLevel = logLevel;
    }

    /**
     * Sets a level for this session only; restoreLogLevel goes back to the stored one.
     */
    public void setTempLogLevel(int level) {
        tempLogLevel = level;
        // Applies the level to Log at once, while save() still writes the stored level.
        Log.setLogLevel(level);
    }

    public void restoreLogLevel() {
        tempLogLevel = -2;
        // Puts Log back to the stored level.
        Log.setLogLevel(logLevel);
    }

    /**
     * Read from and written to storage directly, not held in a field.
     */
    public String getLastCrashReport() {
        return loadStringKey(CONF_KEY_LAST_CRASH_REPORT, null);
    }

    public void setLastCrashReport(String report) {
        saveStringKey(CONF_KEY_LAST_CRASH_REPORT, report);
    }

    // ------------------------------------------------------------------ bandwidth and roaming

    public int getBandwidthSaverStatus() {
        return bandwidthSaverStatus;
    }

    /**
     * True when some items wait for Wi-Fi (status 1 all items, 2 large items only).
     */
    public boolean isBandwidthSaverEnabled() {
        // Any non-zero status counts, e.g. 2 returns true just as 1 does.
        return bandwidthSaverStatus != 0;
    }

    public void setBandwidthSaverStatus(int status) {
        this.bandwidthSaverStatus = status;
        // The bus message goes out at once, although the new status reaches storage only at the
        // next save().
        sendChangeMessage(CHANGE_BANDWIDTH_SAVER);
    }

    public int getRoamingSaverStatus() {
        return roamingSaverStatus;
    }

    public void setRoamingSaverStatus(int status) {
        this.roamingSaverStatus = status;
        // Same pattern as the bandwidth saver: memory first, bus message now, storage at save().
        sendChangeMessage(CHANGE_ROAMING_SAVER);
    }

    public boolean isAutomaticImportItemsIntoDigitalLife() {
        return automaticImportItemsIntoDigitalLife;
    }

    public void setAutomaticImportItemsIntoDigitalLife(boolean value) {
        this.automaticImportItemsIntoDigitalLife = value;
        // Listeners get CHANGE_AUTOMATIC_IMPORT; the value is stored at the next save().
        sendChangeMessage(CHANGE_AUTOMATIC_IMPORT);
    }

    private void sendChangeMessage(int type) {
        // Only the type is set; the refreshable plugin slot of the message stays null.
        ConfigurationChangeMessage message = new ConfigurationChangeMessage();
        message.setType(type);
        BusService.sendMessage(message);
    }

    // ------------------------------------------------------------------ monitor

    public int getMonitorStatus() {
        // The stored value or, when none is stored, the customization default.
        return loadIntKey("MONITOR_STATUS", customization.getMonitorStatus());
    }

    public void sendBandwidthSaverStatusToMonitor() {
        // Skipped until setController has supplied a controller.
        if (controller != null) {
            // The int status is sent as a long value.
            controller.getMonitor().sendAppInfo("bandwidth_saver_status", (long) bandwidthSaverStatus);
        }
    }

    /**
     * Reports the settings that matter to the analytics; only when a configuration was stored.
     */
    public void sendConfigurationInfoToMonitor(boolean existingConfiguration) {
        // Nothing is reported when the caller passes false or when no controller is set yet.
        if (!existingConfiguration || controller == null) {
            return;
        }
        sendBandwidthSaverStatusToMonitor();
        controller.getMonitor().sendAppInfo("roaming_saver_status", (long) roamingSaverStatus);
        // The import flag is sent as the text "true" or "false".
        controller.getMonitor().sendAppInfo("automatic_import",
                String.valueOf(automaticImportItemsIntoDigitalLife));
    }

    // ------------------------------------------------------------------ user and profile

    public String getUserId() {
        // The user id inside the stored profile takes precedence; the separately stored USERID key
        // is only the fallback.
        ProfileModel model = getProfileModel();
        if (!StringUtil.isNullOrEmpty(model.getUserid())) {
            return model.getUserid();
        }
        return loadStringKey(CONF_KEY_USERID, null);
    }

    public String getProfileJson() {
        return loadStringKey(CONF_KEY_PROFILE_JSON, null);
    }

    public void setProfileJson(String json) {
        saveStringKey(CONF_KEY_PROFILE_JSON, json);
    }

    /**
     * The profile read from the stored profile JSON; an empty profile when none is stored.
     */
    public ProfileModel getProfileModel() {
        // Parses the stored JSON on every call, so each profile getter below reads storage again.
        String json = getProfileJson();
        if (!StringUtil.isNullOrEmpty(json)) {
            try {
                return ProfileModel.fromJSON(new JSONObject(json));
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read the stored profile", e);
            }
        }
        // A missing or unreadable profile gives an empty model rather than null, so the getters
        // below need no null check.
        return new ProfileModel();
    }

    public String getEmail() {
        return getProfileModel().getUseremail();
    }

    public String getFirstName() {
        return getProfileModel().getFirstname();
    }

    public String getLastName() {
        return getProfileModel().getLastname();
    }

    public String getPhoneNumber() {
        return getProfileModel().getPhoneNumber();
    }

    public byte[] getUserPicture() {
        // Stored as Base64; null when no picture was saved.
        return loadByteArrayKey(CONF_KEY_USER_PICTURE, null);
    }

    public void setUserPicture(byte[] picture) {
        saveByteArrayKey(CONF_KEY_USER_PICTURE, picture);
    }

    public String getSystemInformationJson() {
        return loadStringKey(CONF_KEY_SYSTEM_INFORMATION_JSON, null);
    }

    public void setSystemInformationJson(String json) {
        saveStringKey(CONF_KEY_SYSTEM_INFORMATION_JSON, json);
    }

    /**
     * The server information read from the stored JSON; an empty model when none is stored.
     */
    public SystemInformationModel getSystemInformationModel() {
        // Starts from an empty object, so a missing or unreadable JSON still gives a model.
        JSONObject json = new JSONObject();
        String stored = getSystemInformationJson();
        if (!StringUtil.isNullOrEmpty(stored)) {
            try {
                json = new JSONObject(stored);
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read the stored system information", e);
            }
        }
        return SystemInformationModel.fromJSON(json);
    }

    public String getGoogleCloudMessagingToken() {
        return loadStringKey(CONF_KEY_GCM_TOKEN, null);
    }

    public void setGoogleCloudMessagingToken(String token) {
        saveStringKey(CONF_KEY_GCM_TOKEN, token);
    }

    /**
     * The cached face feature info; empty when none is cached.
     */
    public Maybe<FaceFeatureInfo> getFaceFeatureInfo() {
        // Runs only when subscribed; a missing "displayed" key returns null, which
        // Maybe.fromCallable turns into an empty completion.
        return Maybe.fromCallable(() -> {
            String displayed = loadKey(CONF_KEY_FACE_FEATURE_QUESTION_DISPLAYED);
            if (displayed == null) {
                return null;
            }
            // The consent flag defaults to false when only the displayed flag was stored.
            return new FaceFeatureInfo()
                    .withIsDisplayedQuestion("true".equals(displayed))
                    .withFaceConsentBeenGiven(loadBooleanKey(CONF_KEY_FACE_FEATURE_CONSENT_GIVEN, false));
        });
    }

    public void setFaceFeatureInfo(FaceFeatureInfo info) {
        // Null clears both keys, so getFaceFeatureInfo becomes empty again.
        if (info == null) {
            saveKey(CONF_KEY_FACE_FEATURE_QUESTION_DISPLAYED, null);
            saveKey(CONF_KEY_FACE_FEATURE_CONSENT_GIVEN, null);
        } else {
            saveBooleanKey(CONF_KEY_FACE_FEATURE_QUESTION_DISPLAYED, info.isDisplayedQuestion());
            saveBooleanKey(CONF_KEY_FACE_FEATURE_CONSENT_GIVEN, info.isFaceConsentBeenGiven());
        }
        // Committed at once, unlike most single-key setters here.
        commit();
    }

    // ------------------------------------------------------------------ quota cache

    public long getOldSpaceQuota() {
        // -1 when never cached; the used, free and soft-deleted getters below follow the same
        // rule.
        return loadLongKey(CONF_KEY_OLD_SPACE_QUOTA, -1);
    }

    public void setOldSpaceQuota(long value) {
        saveLongKey(CONF_KEY_OLD_SPACE_QUOTA, value);
    }

    public long getOldSpaceUsed() {
        return loadLongKey(CONF_KEY_OLD_SPACE_USED, -1);
    }

    public void setOldSpaceUsed(long value) {
        saveLongKey(CONF_KEY_OLD_SPACE_USED, value);
    }

    public long getOldSpaceFree() {
        return loadLongKey(CONF_KEY_OLD_SPACE_FREE, -1);
    }

    public void setOldSpaceFree(long value) {
        saveLongKey(CONF_KEY_OLD_SPACE_FREE, value);
    }

    public long getOldSpaceSoftDeleted() {
        return loadLongKey(CONF_KEY_OLD_SPACE_SOFT_DELETED, -1);
    }

    public void setOldSpaceSoftDeleted(long value) {
        saveLongKey(CONF_KEY_OLD_SPACE_SOFT_DELETED, value);
    }

    public boolean isOldSpaceIsUnlimited() {
        return loadBooleanKey(CONF_KEY_OLD_SPACE_IS_UNLIMITED, false);
    }

    public void setOldSpaceIsUnlimited(boolean value) {
        saveBooleanKey(CONF_KEY_OLD_SPACE_IS_UNLIMITED, value);
    }

    // ------------------------------------------------------------------ watch folders

    public List<Integer> getAutoUploadBucketIDs() {
        List<Integer> ids = new ArrayList<Integer>();
        String value = loadStringKey(CONF_KEY_AUTO_UPLOAD_BUCKET_IDS, null);
        if (!StringUtil.isNullOrEmpty(value)) {
            // Parses the comma list written by the setter, e.g. "3,17" gives [3, 17]; an entry
            // that is not a number makes Integer.valueOf throw NumberFormatException.
            for (String id : value.split(",")) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids;
    }

    public void setAutoUploadBucketIDs(List<Integer> ids) {
        StringBuilder value = new StringBuilder();
        for (Integer id : ids) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(id);
        }
        // Ids joined by commas, e.g. [3, 17] becomes "3,17"; an empty list stores a value the
        // getter reads back as no ids.
        saveStringKey(CONF_KEY_AUTO_UPLOAD_BUCKET_IDS, value.toString());
    }

    public long getWatchFolderUpdateTimestamp(String uri, long defaultValue) {
        // The folder uri is appended to the prefix, so each folder keeps its own timestamp.
        return loadLongKey(CONF_KEY_WATCH_FOLDER_TIMESTAMP + uri, defaultValue);
    }

    public void setWatchFolderUpdateTimestamp(String uri, long timestamp) {
        saveLongKey(CONF_KEY_WATCH_FOLDER_TIMESTAMP + uri, timestamp);
    }

    // ------------------------------------------------------------------ upgrades

    public boolean isFeatureUpgradeCompleted(FeatureUpgrade upgrade) {
        // Keyed by the upgrade's enum name; an upgrade that was never recorded counts as not
        // completed.
        return loadBooleanKey(CONF_KEY_FEATURE_UPGRADE + upgrade.name(), false);
    }

    public void setFeatureUpgradeCompleted(FeatureUpgrade upgrade, boolean completed) {
        saveBooleanKey(CONF_KEY_FEATURE_UPGRADE + upgrade.name(), completed);
        // Committed at once, so a completed upgrade stays recorded.
        commit();
    }

    /**
     * Adds an origin whose labels are fetched again from the server at the next labels sync.
     */
    public void addPendingLabelOriginRefetch(Labels.Origin origin) {
        Vector<String> origins = getPendingLabelOriginRefetch();
        // An origin already listed is not added twice, so each name appears once.
        if (!origins.contains(origin.name())) {
            origins.add(origin.name());
        }
        // Stored as names joined by commas, e.g. two origins A and B become "A,B".
        saveStringKey(CONF_KEY_PENDING_LABEL_ORIGIN_REFETCH, StringUtil.join(origins, ","));
        commit();
    }

    public Vector<String> getPendingLabelOriginRefetch() {
        Vector<String> origins = new Vector<String>();
        String value = loadStringKey(CONF_KEY_PENDING_LABEL_ORIGIN_REFETCH, null);
        if (!StringUtil.isNullOrEmpty(value)) {
            for (String origin : value.split(",")) {
                origins.add(origin);
            }
        }
        return origins;
    }

    public void clearPendingLabelOriginRefetch() {
        // Null removes the key; the next read gives an empty Vector.
        saveStringKey(CONF_KEY_PENDING_LABEL_ORIGIN_REFETCH, null);
        commit();
    }

    private boolean getUpgradePending(String name) {
        // A missing flag counts as pending, so each named upgrade reads as pending until its
        // setter stores false.
        return loadBooleanKey(name + "_UPGRADE_PENDING", true);
    }

    /**
     * The key is the name plus "_UPGRADE_PENDING", e.g. "SOAVE" gives SOAVE_UPGRADE_PENDING.
     */
    private void setUpgradePending(String name, boolean pending) {
        saveBooleanKey(name + "_UPGRADE_PENDING", pending);
    }

    /**
     * Each getter/setter pair below reads or writes one upgrade flag through the two helpers
     * above.
     */
    public boolean isMorellinoUpgradePending() { return getUpgradePending("MORELLINO"); }
    public void setMorellinoUpgradePending(boolean value) { setUpgradePending("MORELLINO", value); }
    public boolean isBrunelloUpgradePending() { return getUpgradePending("BRUNELLO"); }
    public void setBrunelloUpgradePending(boolean value) { setUpgradePending("BRUNELLO", value); }
    public boolean isProseccoUpgradePending() { return getUpgradePending("PROSECCO"); }
    public void setProseccoUpgradePending(boolean value) { setUpgradePending("PROSECCO", value); }
    public boolean isOldLabelsUpgradePending() { return getUpgradePending("OLD_LABELS"); }
    public void setOldLabelsUpgradePending(boolean value) { setUpgradePending("OLD_LABELS", value); }
    public boolean isSoaveUpgradePending() { return getUpgradePending("SOAVE"); }
    public void setSoaveUpgradePending(boolean value) { setUpgradePending("SOAVE", value); }
    public boolean isAmaroneUpgradePending() { return getUpgradePending("AMARONE"); }
    public void setAmaroneUpgradePending(boolean value) { setUpgradePending("AMARONE", value); }
    public boolean isBarberaUpgradePending() { return getUpgradePending("BARBERA"); }
    public void setBarberaUpgradePending(boolean value) { setUpgradePending("BARBERA", value); }
    public boolean isCannonauUpgradePending() { return getUpgradePending("CANNONAU"); }
    public void setCannonauUpgradePending(boolean value) { setUpgradePending("CANNONAU", value); }
    public boolean isDolcettoUpgradePending() { return getUpgradePending("DOLCETTO"); }
    public void setDolcettoUpgradePending(boolean value) { setUpgradePending("DOLCETTO", value); }
    public boolean isTranscodingUpgradePending() { return getUpgradePending("TRANSCODING"); }
    public void setTranscodingUpgradePending(boolean value) { setUpgradePending("TRANSCODING", value); }

    // ------------------------------------------------------------------ notifications

    public NotificationTriggerFactory.Type getLastNativeNotificationUserAlertType() {
        String value = loadStringKey(CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE, null);
        if (value == null) {
            return null;
        }
        // A stored name that matches no Type gives null instead of an IllegalArgumentException.
        try {
            return NotificationTriggerFactory.Type.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setLastNativeNotificationUserAlertType(NotificationTriggerFactory.Type type) {
        // Null removes the key, so the getter returns null again.
        saveStringKey(CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE, type != null ? type.name() : null);
    }

    public long getLastNativeNotificationUserAlertTimestamp() {
        // 0 when never stored.
        return loadLongKey(CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP, 0);
    }

    public void setLastNativeNotificationUserAlertTimestamp(long timestamp) {
        saveLongKey(CONF_KEY_LAST_NATIVE_NOTIFICATION_USER_ALERT_TIMESTAMP, timestamp);
    }

    // ------------------------------------------------------------------ flags of the screens

    public boolean getEmailRequestPending() { return loadBooleanKey("EMAIL_REQUEST_PENDING", false); }
    /**
     * This flag and the ones below are read from storage on every call and written without a
     * commit of their own; each getter states its default inline.
     */
    public void setEmailRequestPending(boolean value) { saveBooleanKey("EMAIL_REQUEST_PENDING", value); }
    public boolean getEmailRequestPostUpgradePending() { return loadBooleanKey("EMAIL_REQUEST_POST_UPGRADE_PENDING", false); }
    public void setEmailRequestPostUpgradePending(boolean value) { saveBooleanKey("EMAIL_REQUEST_POST_UPGRADE_PENDING", value); }
    public boolean getTermsAndConditionsAccepted() { return loadBooleanKey("TERMS_AND_CONDITIONS_ACCEPTED", false); }
    public void setTermsAndConditionsAccepted(boolean value) { saveBooleanKey("TERMS_AND_CONDITIONS_ACCEPTED", value); }
    public boolean getSubscriptionsEnabled() { return loadBooleanKey("SUBSCRIPTIONS_ENABLED", false); }
    public void setSubscriptionsEnabled(boolean value) { saveBooleanKey("SUBSCRIPTIONS_ENABLED", value); }
    public boolean getUserDisabledDialog() { return loadBooleanKey("USER_DISABLED_DIALOG", false); }
    public void setUserDisabledDialog(boolean value) { saveBooleanKey("USER_DISABLED_DIALOG", value); }
    public boolean getOauth2ForcedToLogout() { return loadBooleanKey("OAUTH2_FORCED_TO_LOGOUT", false); }
    public void setOauth2ForcedToLogout(boolean value) { saveBooleanKey("OAUTH2_FORCED_TO_LOGOUT", value); }
    public boolean isForceLogoutWarning() { return loadBooleanKey("FORCE_LOGOUT_WARNING", false); }
    public void setForceLogoutWarning(boolean value) { saveBooleanKey("FORCE_LOGOUT_WARNING", value); }
    public boolean isLoginAccountChanged() { return loadBooleanKey("LOGIN_ACCOUNT_CHANGED", false); }
    public void setLoginAccountChanged(boolean value) { saveBooleanKey("LOGIN_ACCOUNT_CHANGED", value); }
    public boolean isIntroAlreadyShown() { return loadBooleanKey("INTRO_ALREADY_SHOWN", false); }
    public void setIntroAlreadyShown(boolean value) { saveBooleanKey("INTRO_ALREADY_SHOWN", value); }
    public boolean isSetupAlreadyShown() { return loadBooleanKey("SETUP_ALREADY_SHOWN", false); }
    public void setSetupAlreadyShown(boolean value) { saveBooleanKey("SETUP_ALREADY_SHOWN", value); }
    public boolean isLanguageReported() { return loadBooleanKey("LANGUAGE_REPORTED", false); }
    public void setLanguageReported(boolean value) { saveBooleanKey("LANGUAGE_REPORTED", value); }
    public void setMediaVeryFirstSync(boolean value) { saveBooleanKey("MEDIA_VERY_FIRST_SYNC", value); }
    /**
     * Defaults to true: until false is stored, each check finds the very first media sync still
     * ahead.
     */
    public boolean isMediaVeryFirstSync() { return loadBooleanKey("MEDIA_VERY_FIRST_SYNC", true); }
    public void setNewAccountCreated(boolean value) { saveBooleanKey("NEW_ACCOUNT_CREATED", value); }
    public boolean getMontagePlayed() { return loadBooleanKey("MONTAGE_PLAYED", false); }
    public void setMontagePlayed(boolean value) { saveBooleanKey("MONTAGE_PLAYED", value); }
    public boolean isRoamingNotificationDisplayedBefore() { return loadBooleanKey("ROAMING_NOTIFICATION_DISPLAYED", false); }
    public void setRoamingNotificationDisplayedBefore(boolean value) { saveBooleanKey("ROAMING_NOTIFICATION_DISPLAYED", value); }
    /**
     * The default comes from the customization, as it does for the checkbox flags below.
     */
    public boolean isExpandPhoneAlertEnabled() { return loadBooleanKey("EXPAND_PHONE_ALERT_ENABLED", customization.isExpandPhoneAlertEnabled()); }
    public void setExpandPhoneAlertEnabled(boolean value) { saveBooleanKey("EXPAND_PHONE_ALERT_ENABLED", value); }
    public boolean isSecureStuffAlertCheckBoxEnabled() { return loadBooleanKey("SECURE_STUFF_ALERT_CHECKBOX", customization.getSecureStuffAlertCheckBoxDefault()); }
    public void setSecureStuffAlertCheckBoxEnabled(boolean value) { saveBooleanKey("SECURE_STUFF_ALERT_CHECKBOX", value); }
    public boolean isSecureStuffHasUnprotectedItem() { return loadBooleanKey("SECURE_STUFF_HAS_UNPROTECTED_ITEM", false); }
    public void setSecureStuffHasUnprotectedItem(boolean value) { saveBooleanKey("SECURE_STUFF_HAS_UNPROTECTED_ITEM", value); }
    public boolean isMyConnectionsCheckBoxEnabled() { return loadBooleanKey("MY_CONNECTIONS_CHECKBOX", customization.getMyConnectionsCheckBoxDefault()); }
    public void setMyConnectionsCheckBoxEnabled(boolean value) { saveBooleanKey("MY_CONNECTIONS_CHECKBOX", value); }
    public boolean isFamilyCreateSidemenuAlertCheckBoxStatusEnabled() { return loadBooleanKey("FAMILY_CREATE_SIDEMENU_ALERT_CHECKBOX", customization.getFamilyCreateSidemenuAlertCheckBoxDefault()); }
    public void setFamilyCreateSidemenuAlertCheckBoxStatusEnabled(boolean value) { saveBooleanKey("FAMILY_CREATE_SIDEMENU_ALERT_CHECKBOX", value); }
    public boolean isGracePeriodNativeSystemNotificationAlreadyShown() { return loadBooleanKey("GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN", false); }
    public void setGracePeriodNativeSystemNotificationAlreadyShown(boolean value) { saveBooleanKey("GRACE_PERIOD_NATIVE_NOTIFICATION_SHOWN", value); }

    /**
     * Held in memory only, so it starts false for each new Configuration object.
     */
    private boolean gracePeriodPopUpShownInSession = false;
    public boolean isGracePeriodPopUpAlreadyShownInThisSession() { return gracePeriodPopUpShownInSession; }
    public void setGracePeriodPopUpAlreadyShownInSession(boolean value) { gracePeriodPopUpShownInSession = value; }

    public boolean isInvitationToRateAlreadyShown() { return loadBooleanKey("INVITATION_TO_RATE_SHOWN", false); }
    public void setInvitationToRateAlreadyShown(boolean value) { saveBooleanKey("INVITATION_TO_RATE_SHOWN", value); }
    public int getInvitationToRateNumberOfLaunchesSinceLastPrompt() { return loadIntKey("INVITATION_TO_RATE_LAUNCHES", 0); }
    public void setInvitationToRateNumberOfLaunchesSinceLastPrompt(int value) { saveIntKey("INVITATION_TO_RATE_LAUNCHES", value); }
    public long getInvitationToRateTimestampOfAbsoluteFirstLaunch() { return loadLongKey("INVITATION_TO_RATE_FIRST_LAUNCH", 0); }
    public void setInvitationToRateTimestampOfAbsoluteFirstLaunch(long value) { saveLongKey("INVITATION_TO_RATE_FIRST_LAUNCH", value); }

    /**
     * App list and call log backups default to on, SMS backup to off.
     */
    public boolean getApplistAutobackupEnabled() { return loadBooleanKey("ApplistAutobackupEnabled", true); }
    public void setApplistAutobackupEnabled(boolean value) { saveBooleanKey("ApplistAutobackupEnabled", value); }
    public boolean getCallLogAutobackupEnabled() { return loadBooleanKey("CallLogAutobackupEnabled", true); }
    public void setCallLogAutobackupEnabled(boolean value) { saveBooleanKey("CallLogAutobackupEnabled", value); }
    public boolean getSMSAutoBackupEnabled() { return loadBooleanKey("SMSAutobackupEnabled", false); }
    public void setSMSAutoBackupEnabled(boolean value) { saveBooleanKey("SMSAutobackupEnabled", value); }

    // ------------------------------------------------------------------ source configs

    public byte[] loadSourceConfig(int sourceId) {
        // The numeric source id is appended to the prefix; null when that source has no saved
        // config.
        return loadByteArrayKey(CONF_KEY_SOURCE_CONFIG + sourceId, null);
    }

    public void saveSourceConfig(int sourceId, byte[] config) {
        // A null config removes the key.
        saveByteArrayKey(CONF_KEY_SOURCE_CONFIG + sourceId, config);
    }

    /**
     * The credentials of the configuration, of the kind given by the auth type (0 basic,
     * 1 OAuth2, 2 Firebase). Updates go to the configuration and are saved.
     */
    private class ConfigurationCredentialsProvider extends CredentialsProvider {

        @Override
        public BasicCredentials getBasicCredentials() {
            // Built from the in-memory fields on each call, so it reflects the last load() or
            // update.
            return new BasicCredentials(username, password, credentialsInfo);
        }

        @Override
        public OAuth2Credentials getOAuth2Credentials() {
            // Parsed again from the stored JSON on each call.
            return readOAuth2Credentials();
        }

        @Override
        public FirebaseCredentials getFirebaseCredentials() {
            // NO_CREDS, not null, marks the absence of Firebase credentials.
            if (firebaseToken == null) {
                return FirebaseCredentials.NO_CREDS;
            }
            try {
                // Decodes the Base64 text to JSON; a missing id_token throws JSONException and
                // ends in NO_CREDS, while authorization_field is optional.
                JSONObject json = new JSONObject(new String(Base64.decode(firebaseToken)));
                return FirebaseCredentials.from(json.getString("id_token"),
                        json.has("authorization_field") ? json.getString("authorization_field") : null);
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot read the stored Firebase credentials", e);
                return FirebaseCredentials.NO_CREDS;
            }
        }

        @Override
        public void updateBasicCredentials(BasicCredentials basicCredentials) {
            username = basicCredentials.getUsername();
            password = basicCredentials.getPassword();
            credentialsInfo = basicCredentials.getCredentialsInfo();
            // From here on, getCredType reports the basic type.
            authType = CRED_TYPE_BASIC;
            // save() writes and commits every in-memory field, not only the credentials.
            save();
        }

        @Override
        public void updatOAuth2Credentials(OAuth2Credentials credentials) {
            try {
                // A null argument clears the stored OAuth2 JSON.
                oauth2Credentials = credentials != null ? credentials.getJSON() : null;
            } catch (JSONException e) {
                Log.error(TAG_LOG, "Cannot store the OAuth2 credentials", e);
            }
            // The auth type switches to OAuth2 even when a null argument cleared the credentials.
            authType = CRED_TYPE_OAUTH2;
            save();
        }

        @Override
        public void updateFirebaseCredentials(FirebaseCredentials credentials) {
            // Kept as the Base64 of the credentials' JSON, which getFirebaseCredentials reads back.
            firebaseToken = credentials != null && credentials != FirebaseCredentials.NO_CREDS
                    ? credentials.getBase64Credentials() : null;
            authType = CRED_TYPE_FIREBASE;
            save();
        }

        @Override
        public int getCredType() {
            // The auth type held in memory, which save() stores under AUTH_TYPE.
            return authType;
        }
    }

    /**
     * Sent on the bus when a setting changes. Types: 1 bandwidth saver, 2 credentials,
     * 3 automatic import, 4 plugin settings, 5 roaming saver.
     */
    public static class ConfigurationChangeMessage extends BusMessage {
        /**
         * One of the CHANGE_ constants of Configuration.
         */
        private int type;
        /**
         * Left null in the messages Configuration itself sends.
         */
        private Object refreshablePlugin;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public Object getRefreshablePlugin() {
            return refreshablePlugin;
        }

        public void setRefreshablePlugin(Object refreshablePlugin) {
            this.refreshablePlugin = refreshablePlugin;
        }
    }
}
