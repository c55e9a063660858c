/*
 * Sends the user's profile, phone device, push token and activation requests to the SAPI server,
 * and keeps a local copy of the profile as JSON in the shared Configuration. Most request methods
 * build a nested JSON body of the form data.user.<section> and send it through a fresh
 * SapiHandler. They treat a null response as success, turn an "error" object into a
 * SapiResultError, and map JSON, I/O and unsupported-call failures to SapiException subtypes. Each
 * profile save compares creation dates with the stored copy and resets local user data when they
 * differ. Two BasicTask classes run the full profile update and the picture upload, and report
 * back through a controller callback, the Bus or a TaskListener.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.gallavio.client.account.AccountInformation;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bunch of methods to contact sapi for profile updates
 */
public class ProfileHelper {
    private static final String TAG_LOG = "ProfileHelper";
    /**
     * Turns server error codes into user-facing messages for profile updates.
     */
    private Localization localization = null;
    /**
     * Captured once from the controller in the constructor. Every stored profile, device flag and
     * user id read by the helper's own methods comes from this object, and their saves go back to
     * it.
     */
    private Configuration configuration;
    /**
     * Built by the platform factory by default and replaceable through setNetworkStatus.
     * getUserProfile uses it to choose between a server call and the cached profile, and
     * getCarrierId reads the carrier name from it.
     */
    private NetworkStatus networkStatus;
    private Controller controller;

    public ProfileHelper() {
        this(Controller.getInstance());
    }

    /**
     * Reads configuration and localization from the given controller; the no-argument constructor
     * passes the Controller singleton.
     */
    public ProfileHelper(Controller controller) {
        this.controller = controller;
        configuration = controller.getConfiguration();
        localization = controller.getLocalization();
        networkStatus = PlatformFactory.createNetworkStatus();

    }

    public void setNetworkStatus(NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Tell if I should ask the user for her info
     */
    public boolean shouldTheUserIntroduceHerself() {
        // This is true when no profile is stored, or when both first and last name are null or
        // empty, so having either one is enough to skip the prompt.
        ProfileModel profileModel = getProfileModel();
        return profileModel == null || (StringUtil.isNullOrEmpty(profileModel.getFirstname()) &&
                StringUtil.isNullOrEmpty(profileModel.getLastname()));
    }

    /**
     * Update the server with all the accounts information
     */
    public List<SapiResultError> updateUserProfile(ProfileModel newProfileModel, String oldPassword) throws SapiException {
        // Results are gathered in order: at most one generic-profile error first, then any phone
        // errors. A SapiException thrown by the generic update ends the method before the phone
        // step runs.
        List<SapiResultError> results = new Vector<SapiResultError>();
        SapiResultError result;
        result = updateUserProfile(newProfileModel.getFirstname(), newProfileModel.getLastname(), newProfileModel.getUseremail(), oldPassword);
        if (result != null) {
            results.add(result);
        }
        List<SapiResultError> phoneResults = updateUserPhones(newProfileModel, oldPassword);
        results.addAll(phoneResults);

        return results;
    }

    /**
     * Update the server phone information
     *
     * @param profile
     * @return list of server errors or empty if no error happened
     */
    public List<SapiResultError> updateUserPhones(ProfileModel profile, String password) throws SapiException {
        // Works on the profile's active phone and changes it in place. A missing device id is
        // first registered with the server and stored. Then the number is pushed to that device,
        // or, when the number is empty but a device exists, the device is removed. For example,
        // with deviceId null and a number set, addDevice returns an id, the profile is saved with
        // it, and updatePhoneNumber sends the number for that id.
        List<SapiResultError> errors = new Vector<SapiResultError>();
        ProfileModel savedProfileModel = profile;
        ProfileModel.Phone savedPhone = savedProfileModel.getActivePhone();
        if (StringUtil.isNullOrEmpty(savedPhone.deviceId)) {
            // addDevice swallows its own network and JSON failures and returns null, so a failed
            // registration leaves deviceId empty. The following updatePhoneNumber then returns
            // null without a request, and no error is added.
            String deviceId = addDevice(PlatformEnvironment.getManufacturer(), savedPhone.phoneNumber, password);
            if (deviceId != null) {
                savedPhone.deviceId = deviceId;
                // Persisted right away, so a later run finds the id and does not register the same
                // phone again.
                saveProfileModel(savedProfileModel);
            }
        }
        //Update or delete phone number
        if (!StringUtil.isNullOrEmpty(savedPhone.phoneNumber)) {
            //Update
            SapiResultError result = updatePhoneNumber(savedPhone.deviceId, savedPhone.phoneNumber, password);
            if (result != null) {
                errors.add(result);
            }
        } else if (StringUtil.isNotNullNorEmpty(savedPhone.deviceId) && StringUtil.isNullOrEmpty(savedPhone.phoneNumber)) {
            //Delete
            SapiResultError result = deleteDevice(savedPhone.deviceId);
            if (result != null) {
                errors.add(result);
            }
        }
        return errors;
    }

    /**
     * Update the server with general user information
     */
    public SapiResultError updateUserProfile(String firstname, String lastname, String useremail, String oldPassword) throws SapiException {

        // Only non-null arguments become fields of data.user.generic, with the old password sent
        // as oldpassword. A null response counts as success, as does a response without an error
        // key.
        try {
            JSONObject generic = new JSONObject();

            if (firstname != null) {
                generic.put("firstname", firstname);
            }
            if (lastname != null) {
                generic.put("lastname", lastname);
            }
            if (useremail != null) {
                generic.put("useremail", useremail);
            }
            if (oldPassword != null) {
                generic.put("oldpassword", oldPassword);
            }

            JSONObject user = new JSONObject();
            user.put("generic", generic);

            JSONObject userData = new JSONObject();
            userData.put("user", user);

            JSONObject data = new JSONObject();
            data.put("data", userData);

            JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, data, "POST");

            if (response == null) {
                return null;
            }

            // The error is localized under the updateprofile method name by
            // getProfileUpdateErrorFromResponse.
            if (response.has("error")) {
                // There was an error
                return getProfileUpdateErrorFromResponse(response);
            }
            return null;
        } catch (NotSupportedCallException e) {
            // The caught causes are only logged or dropped. Callers see one of three SapiException
            // subtypes: CallNotSupported, Unknown for malformed JSON, or NoConnection for I/O
            // failures.
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            // No connection, or connection lost
            Log.error(TAG_LOG, "ioexception updating profile", ioe);
            throw new SapiException.NoConnection();
        }
    }

    /**
     * The creation-date check runs before the new JSON is written, so any user-data reset it
     * triggers happens while the old profile is still stored. Because the check sits outside the
     * try, any exception it raises propagates. Serialization or storage failures inside the try
     * are only logged at debug level, so callers cannot tell whether the save worked.
     */
    public void saveProfileModel(ProfileModel newModel) {
        checkCreationDateChanges(configuration.getProfileModel(), newModel);
        try {
            String json = ProfileModel.toJSON(newModel).toString();
            configuration.setProfileJson(json);
            // When the email request screen is enabled, the pending flag is recomputed on every
            // save: true for a null or empty email, false otherwise.
            if (controller.getCustomization().isEmailRequestScreenEnabled()) {
                configuration.setEmailRequestPending(StringUtil.isNullOrEmpty(newModel.getUseremail()));
            }
            configuration.save();
        } catch (Exception e) {
            Log.debug(TAG_LOG, "Error while setting profile model: " + e.getMessage());
        }
    }

    /**
     * Differing dates trigger handleCreationDateChanged. Equal dates, or a missing date on either
     * side, leave local data untouched.
     */
    private void checkCreationDateChanges(ProfileModel oldProfileModel, ProfileModel newProfileModel) {
        if (oldProfileModel.getCreationDate() != null && newProfileModel.getCreationDate() != null) {
            if (!oldProfileModel.getCreationDate().equals(newProfileModel.getCreationDate())) {
                handleCreationDateChanged();
            }
        }
    }

    /**
     * Protected so subclasses can replace the reset. By default it asks the platform's user data
     * deleter, built for this controller, to reset user data.
     */
    protected void handleCreationDateChanged() {
        PlatformFactory.createUserDataDeleter(controller).resetUserData();
    }

    /**
     * Parses the profile JSON stored in the configuration itself, unlike
     * getProfileFromConfiguration, which asks the configuration for the model. Any exception, such
     * as missing or malformed JSON, is logged and becomes null, which
     * shouldTheUserIntroduceHerself treats as no profile.
     */
    public ProfileModel getProfileModel() {
        String jsonProfile = configuration.getProfileJson();

        try {
            return ProfileModel.fromJSON(new JSONObject(jsonProfile));
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while retrieving profile model: " + e.getMessage());
        }
        return null;
    }

    public SapiResultError updatePhoneNumber(String deviceId, String number, String oldPassword) throws SapiException {
        try {
            // Without a device id there is nothing to address on the server, so the call is
            // skipped and reported as no error.
            if (StringUtil.isNullOrEmpty(deviceId)) {
                return null;
            }
            JSONObject phone = new JSONObject();
            phone.put("phonenumber", number);
            if (oldPassword != null) {
                phone.put("password", oldPassword);
            }

            JSONObject user = new JSONObject();
            user.put("phone", phone);

            JSONObject userData = new JSONObject();
            userData.put("user", user);
            // Here modelid is put as an integer, while addDevice puts it as a string.
            phone.put("modelid", 3482);

            JSONObject data = new JSONObject();
            data.put("data", userData);
            Log.debug(TAG_LOG, "deviceId: " + deviceId + " number: " + number);
            Vector queryStrItems = new Vector();
            // The device is selected through the deviceid query parameter; the body carries the
            // new number and, when given, the password.
            queryStrItems.addElement("deviceid=" + deviceId);

            JSONObject response = createSapiHandler().query("profile/device", "update", queryStrItems, null, data, "POST");

            if (response == null) {
                return null;
            }

            if (response.has("error")) {
                // There was an error
                return getProfileUpdateErrorFromResponse(response);
            }
            return null;
        } catch (JSONException jsone) {
            // JSON problems map to SapiException.Unknown and I/O problems to NoConnection.
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
    }

    public SapiResultError deleteDevice(String deviceId) throws SapiException {
        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "deleting deviceId: " + deviceId);
            }
            // A missing or empty id is rejected with SapiException.Unknown rather than a null
            // result, unlike updatePhoneNumber, which quietly skips it. The check comes after the
            // debug log, so the log line can show a null id.
            if (deviceId == null || deviceId.isEmpty()) {
                throw new SapiException.Unknown();
            }
            Vector queryStrItems = new Vector();
            queryStrItems.addElement("deviceid=" + deviceId);

            // A delete sends no body; the id in the query string alone selects the device.
            JSONObject response = createSapiHandler().query("profile/device", "delete", queryStrItems, null, null, "POST");

            if (response == null) {
                return null;
            }

            if (response.has("error")) {
                // There was an error
                return getProfileUpdateErrorFromResponse(response);
            }
            return null;
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Sends only the email under data.user.generic. Instead of returning a SapiResultError, an
     * error response is thrown as a SapiException carrying the server's raw error code, without
     * localization. A null response is accepted silently.
     */
    public void updateUserEmail(String useremail) throws SapiException {
        try {
            JSONObject generic = new JSONObject();
            generic.put("useremail", useremail);

            JSONObject user = new JSONObject();
            user.put("generic", generic);

            JSONObject userData = new JSONObject();
            userData.put("user", user);

            JSONObject data = new JSONObject();
            data.put("data", userData);

            JSONObject response = createSapiHandler().query("profile/generic", "update", null, null, data, "POST");

            if (response != null && response.has("error")) {
                String errorCode = response.getJSONObject("error").getString("code");
                throw new SapiException(errorCode, "Error in profile update");
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            throw new SapiException.NoConnection();
        }
    }

    public String addDevice(String manufacturer, String number, String password) {
        // Registration needs a manufacturer, a number and a known user id; if any is null, no
        // request is made and null is returned. An empty number still passes this check.
        if (manufacturer == null || number == null || configuration.getUserId() == null) return null;
        String deviceId = null;

        // The default locale's country code drives both the carrier lookup and the countrya2
        // field.
        String countryId = Locale.getDefault().getCountry();
        // Carrier and manufacturer ids each cost one GET request before the add request. Either
        // can come back null, in which case the fixed fallbacks below are used.
        String carrierId = getCarrierId(countryId);
        String manufacturerId = getManufactureId(manufacturer);
        String modelId = null;
        if (manufacturerId != null) {
            modelId = getModelId(manufacturerId);
        }

        try {
            JSONObject phone = new JSONObject();
            phone.put("phonenumber", number);
            if (password != null) {
                phone.put("password", password);
            }
            // These are fallbacks for missing lookup results. For countrya2, anything other than a
            // code of exactly two characters becomes US. For example, an empty locale country
            // makes getCarrierId return null, so carrierid takes its fallback and countrya2
            // becomes US.
            phone.put("modelid", (modelId == null ? "3482" : modelId));
            phone.put("carrierid", (carrierId == null ? "10019" : carrierId));
            phone.put("countrya2", (countryId == null || countryId.isEmpty() || countryId.length() != 2 ? "US" : countryId));

            JSONObject user = new JSONObject();
            user.put("phone", phone);

            JSONObject userData = new JSONObject();
            userData.put("user", user);

            JSONObject data = new JSONObject();
            data.put("data", userData);

            Vector queryStrItems = new Vector();
            // The user id comes from the configuration and was checked for null above.
            queryStrItems.add("userid=" + configuration.getUserId());
            JSONObject response = createSapiHandler().query("profile/device", "add", queryStrItems, null, data, "POST");

            if (response != null) {
                // The new id is read from data.user.phone.deviceid. A missing key raises
                // JSONException, which, like an I/O error, is only printed and leaves the result
                // null.
                deviceId = String.valueOf(response.getJSONObject("data").getJSONObject("user").getJSONObject("phone").getString("deviceid"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * The argument is ignored. addDevice therefore sends the same model id whether or not a
     * manufacturer id was found, since its own fallback carries the same value.
     */
    @Deprecated
    public String getModelId(String manufactureId) {
        //Always returns the standard android model id
        return "3482";
    }

    /**
     * Asks system/carrier for the country's carriers and compares their names, ignoring case, with
     * the carrier name from the network status. The first match returns at once; otherwise the id
     * of the last entry named other is kept as a fallback. For example, entries other/5 then
     * beta/7 with carrier Beta give 7, and with no Beta entry they give 5. The result is null for
     * an empty country, for no match and no other entry, or for a failed request.
     */
    public String getCarrierId(String countryId) {
        String carrierId = null;
        String otherCarrierId = null;
        if (countryId == null || countryId.isEmpty()) return null;
        try {
            Vector queryStrItems = new Vector();
            queryStrItems.add("countryid=" + countryId);
            JSONObject response = createSapiHandler().query("system/carrier", "get", queryStrItems, null, null, "GET");
            if (response != null) {
                JSONArray carriers = response.getJSONObject("data").getJSONArray("carriers");
                for (int i = 0; i < carriers.length(); i++) {
                    // If the network status reports no carrier name, equalsIgnoreCase is false for
                    // every entry, and only the other fallback can apply.
                    if (carriers.getJSONObject(i).getString("name").equalsIgnoreCase(getNetworkStatus().getCarrierName())) {
                        carrierId = String.valueOf(carriers.getJSONObject(i).getInt("id"));
                        return carrierId;
                    } else if (carriers.getJSONObject(i).getString("name").equalsIgnoreCase("other")) {
                        otherCarrierId = String.valueOf(carriers.getJSONObject(i).getInt("id"));
                    }
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error getting carrier id", e);
        } catch (JSONException je) {
            Log.error(TAG_LOG, "Error getting carrier id", je);
        }
        // carrierId is set only just before the early return, so reaching this line means the
        // other fallback, possibly null, is returned.
        return carrierId != null? carrierId: otherCarrierId;
    }

    /**
     * Uses the same scheme as getCarrierId over system/manufacturer. A case-insensitive name match
     * returns at once; otherwise the id of the entry named android is returned, or null when
     * neither exists or the request fails.
     */
    public String getManufactureId(String Manufacture) {
        if (Manufacture == null) return null;
        String manufacturId = null;
        String androidManufacturId = null;
        try {
            JSONObject response = createSapiHandler().query("system/manufacturer", "get", null, null, null, "GET");
            if (response != null) {
                JSONArray manufacturers = response.getJSONObject("data").getJSONArray("manufacturers");
                for (int i = 0; i < manufacturers.length(); i++) {
                    if (manufacturers.getJSONObject(i).getString("name").equalsIgnoreCase(Manufacture)) {
                        manufacturId = String.valueOf(manufacturers.getJSONObject(i).getInt("id"));
                        return manufacturId;
                    } else if (manufacturers.getJSONObject(i).getString("name").equalsIgnoreCase("android")) {
                        androidManufacturId = String.valueOf(manufacturers.getJSONObject(i).getInt("id"));
                    }
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error getting manufactor id", e);
        } catch (JSONException je) {
            Log.error(TAG_LOG, "Error getting manufactor id", je);
        }
        return manufacturId != null? manufacturId: androidManufacturId;
    }

    /**
     * Get the accounts information from the server. When the profile is correctly retrived, locally stores for
     * futures call without connectivity.
     */
    public ProfileModel getUserProfile() throws SapiException {
        try {
            // When offline, or when the server returns nothing, the profile stored in the
            // configuration is returned instead. A fetched profile is saved before it is returned,
            // so saveProfileModel's creation-date check and reset can run as a side effect of this
            // read.
            if (networkStatus.isConnected()) {
                JSONObject response = createSapiHandler().query("profile", "get", null, null, null, "GET");
                if (response == null) {
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Using cached profile");
                    }
                    return getProfileFromConfiguration();
                }
                ProfileModel userProfile = ProfileModel.fromJSON(response);
                saveProfileModel(userProfile);
                return userProfile;
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Using cached profile");
            }
            return getProfileFromConfiguration();

        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            // No connection, or connection lost
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Posts the username and activation code under data.user to profile/activate. Errors come back
     * as a SapiResultError holding only the code, with no localized message. Null means success or
     * an empty response.
     */
    public SapiResultError activateUser(String username, String activationCode) throws SapiException {
        try {
            JSONObject user = new JSONObject();
            user.put("username", username);
            user.put("activationcode", activationCode);

            JSONObject userData = new JSONObject();
            userData.put("user", user);

            JSONObject data = new JSONObject();
            data.put("data", userData);

            JSONObject response = createSapiHandler().query("profile", "activate", null, null, data, "POST");

            if (response == null) {
                return null;
            }

            if (response.has("error")) {
                // There was an error
                return getActivateUserErrorFromResponse(response);
            }
            return null;
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "ioexception updating profile", ioe);
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Reads only the locally stored profile and never contacts the server, whatever the network
     * status.
     */
    public ProfileModel getUserProfileWithoutCall() {
        return getProfileFromConfiguration();
    }

    public ProfileModel getProfileFromConfiguration() {
        return configuration.getProfileModel();
    }

    /**
     * Joins first and last name with a space and trims, treating null parts as empty. For example,
     * first null and last X give " X", trimmed to X. When both are missing or blank, the username
     * is returned, and it may itself be null.
     */
    public static String getVisibleName(Configuration configuration) {
        String firstName = configuration.getFirstName();
        String lastName = configuration.getLastName();

        firstName = firstName != null ? firstName : "";
        lastName = lastName != null ? lastName : "";

        String visibleName = firstName + " " + lastName;
        visibleName = visibleName.trim();

        if (visibleName.isEmpty()) {
            // If there is not a name then we simply use the username
            visibleName = configuration.getUsername();
        }

        return visibleName;
    }

    /**
     * Queries the sapi checking if there are already remote items for the enabled sources.
     */
    public void updateVeryFirstSyncConfiguration() throws SapiException {

        // Checks if we are on media very first sync or not.
        // Collect all media sources origins for the enabled plugins that are working and call the API
        // to know if there are item or not.
        Vector<String> sourcesOrigins = new Vector<String>();
        // Only enabled, working plugins whose sync source is a SapiSyncSource contribute. Their
        // supported origins are merged in first-seen order without repeats. If none qualify, an
        // empty vector is still sent.
        Enumeration plugins = controller.getRefreshablePluginManager().getEnabledAndWorkingSources();
        while (plugins.hasMoreElements()) {
            SourcePlugin plugin = (SourcePlugin) plugins.nextElement();
            if (plugin.getSyncSource() instanceof SapiSyncSource) {
                Vector<String> origins = ((SapiSyncSource)plugin.getSyncSource()).getSupportedOrigins();
                if (origins != null && !origins.isEmpty()) {
                    // Add the origins without duplication
                    for (String origin : origins) {
                        if (!sourcesOrigins.contains(origin)) {
                            sourcesOrigins.add(origin);
                        }
                    }
                }
            }
        }
        // Any exception from the remote check counts as not the very first sync. The finally block
        // stores and saves whichever value was reached, so the flag is written on failure too.
        boolean isVeryFirstSync = false;
        try {
            // It is the very first sync when the server reports no media items for the collected
            // origins.
            isVeryFirstSync = !createSapiSyncHandler().getRemoteMediaItemsExistence(sourcesOrigins);
            if (isVeryFirstSync) {
                Log.info(TAG_LOG, "There aren't any remote media items, this is the first media sync");
            } else {
                Log.info(TAG_LOG, "There are remote media items, this is not the first media sync");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to get remote media items existences", e);
            isVeryFirstSync = false;
        } finally {
            configuration.setMediaVeryFirstSync(isVeryFirstSync);
            configuration.save();
        }
    }

    /**
     * Factory method for SAPI handler.
     */
    protected SapiHandler createSapiHandler() {
        // A new handler is built for every request from the configuration and its credentials
        // provider. The method is protected so subclasses can supply another handler.
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    public boolean isValidEmail(String email) {
        return StringUtil.isValidEmail(email);
    }

    /**
     * Parse the JSONObect to retrive a SapiError
     *
     * @param response
     * @return the SapiError contained in the response
     * @throws JSONException if the response contains no error
     */
    protected SapiResultError getProfileUpdateErrorFromResponse(final JSONObject response) throws JSONException {
        // Looks up a localized message for the server code under the updateprofile method name.
        // The JSONException branch is never reached from this class's callers, which check for the
        // error key first.
        String message = "";
        if (response.has("error")) {
            JSONObject errorObject = response.getJSONObject("error");
            final String errorCode = errorObject.getString("code");
            final String methodName = "updateprofile";
            message = localization.getLanguageWithErrorCode(errorCode, methodName);
            return new SapiResultError(errorCode, message);
        } else {
            throw new JSONException("object does not contains erro");
        }
    }

    /**
     * Parse the JSONObect to retrive a SapiError
     *
     * @param response
     * @return the SapiError contained in the response
     * @throws JSONException if the response contains no error
     */
    protected SapiResultError getActivateUserErrorFromResponse(final JSONObject response) throws JSONException {
        // Keeps only the code; unlike the profile-update variant, it adds no localized message.
        if (response.has("error")) {
            JSONObject errorObject = response.getJSONObject("error");
            final String errorCode = errorObject.getString("code");
            return new SapiResultError(errorCode);
        } else {
            throw new JSONException("object does not contains erro");
        }
    }

    /**
     * Validate the phone number
     *
     * @param phoneNumber
     */
    public boolean isValidPhoneNumber(String phoneNumber) {
        // Null is rejected outright. Otherwise the whole string must be an optional leading plus
        // followed by 8 to 20 digits, each digit allowing one parenthesis, whitespace or hyphen
        // before it and one after it. For example, "+1 (555) 123-4567" has 11 digits and matches,
        // "555-1234" has only 7 and fails, and any letter fails.
        if (phoneNumber == null) {
            return false;
        }
        //I can add here any additional trusted patter I find
        Pattern p = Pattern.compile("^\\+?([\\(\\)\\s-]?\\d[\\(\\)\\s-]?){8,20}");
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }


    /**
     * Posts the registration key as data.token to profile/device/token, using the device id from
     * the Controller singleton's configuration rather than the configuration held by this helper.
     * An error response is handed to SapiSyncHandler's common error check.
     */
    public void updateDeviceToken(String registrationKey) throws SapiException, NotAuthorizedCallException {
        try {
            JSONObject requestContent = getSaveTokenRequest(registrationKey);

            Vector queryStrItems = new Vector();
            queryStrItems.add("deviceid=" + Controller.getInstance().getConfiguration().getDeviceId());

            JSONObject response = createSapiHandler().query("profile/device/token", "save", queryStrItems, null, requestContent, "POST");
            if (response != null && response.has("error")) {
                SapiSyncHandler.checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);
            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException jsone) {
            throw new SapiException.Unknown();
        } catch (IOException ioe) {
            //Check if the error returned is 401
            if (ioe instanceof NotAuthorizedCallException) {
                // The authorization failure is an IOException subtype, so it is rethrown unchanged
                // before the generic mapping to NoConnection.
                throw (NotAuthorizedCallException) ioe;
            }
            // No connection, or connection lost
            Log.error(TAG_LOG, "ioexception sending token to server", ioe);
            throw new SapiException.NoConnection();
        }
    }

    private JSONObject getSaveTokenRequest(String registrationKey) throws JSONException {
        JSONObject requestContent = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("token", registrationKey);
        requestContent.put("data", data);
        return requestContent;
    }

    /**
     * The work is deferred until subscription and runs on the io scheduler. The picture bytes come
     * from the Controller singleton's configuration and are decoded and center-cropped to a square
     * of the shorter side; for example, 300 by 200 gives 200 by 200. The Maybe emits the drawable,
     * or completes empty when there are no bytes, only one byte, or decoding fails.
     */
    public Maybe<Drawable> getProfilePicture() {
        return Maybe.<Drawable>create((MaybeEmitter<Drawable> maybeEmitter) -> {
            Drawable avatar;
            Configuration configuration = Controller.getInstance().getConfiguration();
            if (configuration.getUserPicture() != null && configuration.getUserPicture().length > 1) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
                if (bitmap != null) {
                    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap squareBitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                    avatar = new BitmapDrawable(squareBitmap);
                } else {
                    avatar = null;
                }
            } else {
                avatar = null;
            }
            if (avatar != null) {
                maybeEmitter.onSuccess(avatar);
            } else {
                maybeEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Task that will update the account profile of the logged
     * user with the data (...optionally, see the EditPersonalInfoScreen)
     * stored in the given {@linkplain ProfileModel}.
     * Send a message on the bus once the profile has been saved successfully;
     * errors are reported to the given controller.
     */
    public class UpdateUserProfileAndConfigurationTask extends BasicTask {

        private final String id;
        private final EditPersonalInfoController editPersonalInfoController;
        private final String messageInCaseOfError;
        /**
         * Passed to updateUserProfile as the old password; when null, no password field is sent.
         */
        private final String validationPassword;
        private final ProfileModel profile;

        /**
         * @param profile the profile model containing the editable data
         * @param editPersonalInfoController the controller of the screen that is sending this task.
         *        It is needed in order to send a message in case of error.
         * @param messageInCaseOfError an error message that should be shown if something
         *        wrong happens during the updating process. It may be null.
         * @param validationPassword the current password that the user must insert in order
         *        to enable the system to proceed. It may be null.
         */
        public UpdateUserProfileAndConfigurationTask(ProfileModel profile, EditPersonalInfoController editPersonalInfoController, String messageInCaseOfError, String validationPassword) {
            this.profile = profile;
            this.editPersonalInfoController = editPersonalInfoController;
            // The class simple name followed by the creation time in milliseconds, which getId
            // returns.
            this.id = this.getClass().getSimpleName() + System.currentTimeMillis();
            this.messageInCaseOfError = messageInCaseOfError;
            this.validationPassword = validationPassword;
        }

        /**
         * Convenient constructor that calls the {@linkplain #UpdateUserProfileAndConfigurationTask(ProfileModel, EditPersonalInfoController, String, String)}
         * with null values for messageInCaseOfError and validationPassword
         */
        public UpdateUserProfileAndConfigurationTask(final ProfileModel profile, final EditPersonalInfoController editPersonalInfoController) {
            this(profile, editPersonalInfoController, null, null);
        }

        @Override
        public RescheduleStrategyProvider.Strategy getNextRescheduleStrategy() {
            return super.getNextRescheduleStrategy();
        }

        @Override
        public void run() {
            try {
                // Runs the generic and phone updates through the enclosing helper. That helper may
                // store a newly registered device id in the saved profile before this method saves
                // the whole profile.
                List<SapiResultError> updateProfileErrors = ProfileHelper.this.updateUserProfile(profile, validationPassword);

                ProfileHelper.this.controller.getConfiguration();
                // Any returned error goes to the screen controller, and the profile is not saved
                // locally. Only a run with no errors saves the given profile and posts
                // ProfileUpdatedMessage on the Bus.
                if (updateProfileErrors != null && !updateProfileErrors.isEmpty()) {
                    //Send the errors to the controller
                    this.editPersonalInfoController.onProfileUpdateError(updateProfileErrors,
                            messageInCaseOfError);

                } else {
                    //We saved the profile, store it locally and send the success
                    ProfileHelper.this.saveProfileModel(profile);
                    Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
                }
            } catch (Exception e) {
                // Every exception, including a SapiException for no connection or an unsupported
                // call, is reported as the single generic PRO-1000 error localized under
                // updateprofile. The specific cause appears only in the log.
                Log.error(TAG_LOG, "unexpected exception updating user profile", e);
                // We add a generic error
                String key = "PRO-1000";
                Localization localization = Controller.getInstance().getLocalization();
                String errorMessage = localization.getLanguageWithErrorCode(key, "updateprofile");
                SapiResultError error = new SapiResultError(key, errorMessage);
                List<SapiResultError> errors = new ArrayList<SapiResultError>();
                errors.add(error);
                //we got an error, send it back to the controller
                this.editPersonalInfoController.onProfileUpdateError(errors,
                        messageInCaseOfError);
            }
        }

        @Override
        public String getId() {
            return id;
        }
    }

    /**
     * Task to upload a new profile picture
     */
    public static class UploadProfilePictureTask extends BasicTask {

        /**
         * The file whose contents are handed to the account information handler for upload.
         */
        private final File file;
        /**
         * Optional; set it before run to receive the started, failed and completed callbacks.
         */
        private TaskListener taskListener;

        public UploadProfilePictureTask(final File file) {
            this.file = file;
        }

        @Override
        public void run() {
            // Callbacks come in order: started, then either failed after any exception, with an
            // early return, or completed with SUCCESS.
            if (taskListener != null) {
                taskListener.onTaskStarted();
            }
            try {
                startLoading();
                AccountInformation updatedAccount = getAccountInformationHandler().uploadAccountProfilePicture(file);
                // A false flag only skips the end log; the listener still gets SUCCESS, because
                // only an exception reports failure.
                if (updatedAccount.isUploadPictureProfile()) {
                    endLoading(updatedAccount);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (taskListener != null) {
                    taskListener.onTaskFailed();
                }
                return;
            }
            if (taskListener != null) {
                taskListener.onTaskCompleted(TaskListener.Result.SUCCESS);
            }
        }

        /**
         * Protected so another handler can be supplied; the default builds one from the Controller
         * singleton's configuration.
         */
        protected AccountInformationHandler getAccountInformationHandler() {
            return new AccountInformationHandler(Controller.getInstance().getConfiguration());
        }

        private void startLoading() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Start uploading picture profile");
            }
        }

        private void endLoading(AccountInformation account) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "End uploading picture profile");
            }
        }

        @Override
        public String getId() {
            return this.toString();
        }

        public void setTaskListener(TaskListener listener) {
            this.taskListener = listener;
        }

    }

}
