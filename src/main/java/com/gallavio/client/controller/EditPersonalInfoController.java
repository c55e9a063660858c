package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.JSONUtil;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Drives the personal-info editing screen. It decides which profile properties are shown and in
 * which state, validates what the user typed, and schedules the server update, optionally after
 * the user confirms their current password.
 */
public class EditPersonalInfoController {

    private final EditPersonalInfoView personalInfoView;

    /**
     * The user profile fields to be shown in the properties list.
     */
    SortedMap<ProfileProperty.Property, ProfileProperty.State> propertiesStateMap;

    /**
     * Flag to mark that the first and last name can't both be empty
     */
    private boolean isNameMandatory = false;

    public EditPersonalInfoController(final EditPersonalInfoView view) {
        this.personalInfoView = view;
    }

    /**
     * When true, an empty stored name no longer excuses the user: isNameValid then always requires
     * a first or a last name from the fields.
     */
    public void setIsNameMandatory(boolean value) {
        this.isNameMandatory = value;
    }

    /**
     * Return a map with all the properties and their default state (which could be on or off)
     *
     * @return A map of all properties and their states
     */
    private static SortedMap<ProfileProperty.Property, ProfileProperty.State> getAllPropertiesMap() {
        // A TreeMap orders its keys by enum declaration order, so validation, saving and change
        // checks all visit properties in the order they are declared in Property.
        SortedMap<ProfileProperty.Property, ProfileProperty.State> map = new TreeMap<>();
        for (ProfileProperty.Property property : EnumSet.allOf(ProfileProperty.Property.class)) {
            map.put(property, property.getDefaultState());
        }
        return map;
    }

    /**
     * Return a map with properties that will be shown to the user during the profile editing, and their visibility
     * state (on or off).
     *
     * @return A map of shown properties and their states
     */
    public SortedMap<ProfileProperty.Property, ProfileProperty.State> getPropertiesStateMap() {
        // Built once and cached. The login fields are read only at this point, so later changes
        // are not seen until onProfileUpdateError resets the map to null.
        if (propertiesStateMap == null) {
            // Get default states of all properties
            propertiesStateMap = getAllPropertiesMap();

            // Modify the visibility state for any properties that can not be edited
            for (ProfileProperty.Property property : getUneditableProperties()) {
                if (getAllPropertiesMap().containsKey(property)) {
                    propertiesStateMap.put(property, ProfileProperty.State.UNEDITABLE);
                }
            }
            // With this auth type USERID is dropped from the map, so it is never validated, saved
            // or checked for changes.
            if (Controller.getInstance().getConfiguration().getAuthType() == 1) {
                propertiesStateMap.remove(ProfileProperty.Property.USERID);
            }
        }
        return propertiesStateMap;
    }

    /**
     * Checks that the profile fields are valid and, if so, starts an update.
     * If the profile fields modified by the user are "sensitive", and a password confirmation is required in the
     * edit-profile endpoint, then the user will be asked to enter their current password to confirm the changes.
     *
     * @param sapiServerUrl is the url of the server that manages the edited account
     * @param onSaveAttempt is a task executed whether the save attempt succeeds or fails
     */
    public void checkFieldsAndSaveIfValid(String sapiServerUrl, Runnable onSaveAttempt) {

        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Localization l = Controller.getInstance().getLocalization();
        // When offline, a message is shown and nothing is validated or saved. onSaveAttempt is not
        // run on this return or on the invalid-data return below.
        if (!displayManager.isConnectionAvailableOrDisplayMessage(personalInfoView.getScreen(),
                l.getLanguage("no_connection_toast"))) {
            return;
        }

        // First we validate the data, and abort if it isn't valid
        if (!validateAll()) {
            return;
        }

        // Callback to be executed when the user confirms password
        DialogManager.EditTextCallback processPasswordCallback = validationPassword -> {
            saveValues(sapiServerUrl, validationPassword);

            // Execute the given task if any
            if (onSaveAttempt != null) {
                // Runs as soon as the update is scheduled, not when the server answers, because
                // saveValues only queues the task.
                onSaveAttempt.run();
            }
        };

        if (needPasswordValidation()) {
            // The user is required to enter their current password
            DialogManager dialogManager = PlatformFactory.getDialogManager();
            dialogManager.showEditTextDialog(personalInfoView.getScreen(),
                    l.getLanguage("edit_profile_validate_password_title"), null, true,
                    l.getLanguage("edit_profile_validate_password_button_ok"),
                    processPasswordCallback, null, null);
        } else {
            // The user will not be asked to confirm their password, so proceed automatically.
            processPasswordCallback.onCallback(null);
        }
    }

    /**
     * If the password validation feature is known to be supported by the server, and the user modified any of the
     * "sensitive" values, then password validation will be required.
     *
     * @return true if a password confirmation is needed (i.e. a text-field will be displayed for the user to enter
     * their current password)
     */
    private boolean needPasswordValidation() {
        // Without this server capability no password is asked for, even when sensitive properties
        // changed.
        if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.PASSWORD_VALIDATION_IN_EDIT_PROFILE)) {
            return false;
        }

        // Only this auth type can require the password; any other type returns false.
        if (Controller.getInstance().getConfiguration().getAuthType() == 0) {
            return sensitivePropertiesChanged();
        }
        return false;
    }

    /**
     * Shorthand for checkFieldsAndSaveIfValid with no server url.
     *
     * @see EditPersonalInfoController#checkFieldsAndSaveIfValid(String, Runnable)
     */
    public void checkFieldsAndSaveIfValid(Runnable onSavedAttempt) {
        checkFieldsAndSaveIfValid(null, onSavedAttempt);
    }

    /**
     * Validate all fields (those which can be edited, not the non-editable ones) in the list and
     * mark the validation results in the list
     *
     * @return true if all values are valid, false otherwise
     */
    protected boolean validateAll() {
        // Every editable field is validated, even after an error, so each one gets its own mark.
        // The name check runs after the loop, so its marks overwrite the loop's marks for
        // FIRSTNAME and LASTNAME.
        boolean result = false;
        boolean errorFound = false;

        // Validate all fields
        for (ProfileProperty.Property property : getPropertiesStateMap().keySet()) {
            if (getPropertiesStateMap().get(property).equals(ProfileProperty.State.UNEDITABLE)) {
                // The value is not editable so no validation is performed
            } else {
                String value = personalInfoView.getUserProvidedValueFor(property);
                String validationMessage = validate(property, value);
                if (StringUtil.isNotNullNorEmpty(validationMessage)) {
                    personalInfoView.showPropertyValidationResult(property, false, validationMessage);
                    errorFound = true;
                } else {
                    personalInfoView.showPropertyValidationResult(property, true, null);
                }
            }
        }

        // Validate the full name
        boolean isNameValid = isNameValid();
        if (!isNameValid) {
            personalInfoView.showPropertyValidationResult(ProfileProperty.Property.LASTNAME, false,
                    Controller.getInstance().getLocalization().getLanguage("first_last_name_error_message"));
            // A blank but non-empty message flags FIRSTNAME as invalid without repeating the text
            // shown under LASTNAME.
            personalInfoView.showPropertyValidationResult(ProfileProperty.Property.FIRSTNAME, false, " ");
        }

        if (!errorFound && isNameValid) {
            // No errors were found
            result = true;
        }

        return result;
    }

    /*
     * A profile is valid when one of the first or last name is not null and not empty
     */
    private boolean isNameValid() {

        // Reads the stored profile, not the fields. When names are optional and none was stored,
        // the user may leave both fields empty.
        ProfileModel profile = new ProfileHelper(Controller.getInstance()).getProfileFromConfiguration();
        String firstname = profile.getFirstname();
        String lastname = profile.getLastname();

        // If the service requires a mandatory first or last name then other checks don't make sense
        if (!isNameMandatory) {

            // If firstname and lastname are empty in configuration then, no matter what the UI shows, we assume
            // everything is fine
            if (StringUtil.isNullOrEmpty(firstname) && StringUtil.isNullOrEmpty(lastname)) {
                return true;
            }
        }

        // We have the user properties from the the fields, i.e. whatever the user filled it, we need to make
        // sure to catch the change, if any
        String userFirstname = personalInfoView.getUserProvidedValueFor(ProfileProperty.Property.FIRSTNAME);
        String userLastname = personalInfoView.getUserProvidedValueFor(ProfileProperty.Property.LASTNAME);

        // Both fields empty fails, whatever the stored names are.
        if (StringUtil.isNullOrEmpty(userFirstname) && StringUtil.isNullOrEmpty(userLastname)) {
            return false;
        }

        return true;
    }

    /**
     * Saves the current values of the fields into the user's profile, and initiates a profile update on the server
     *
     * @param sapiServerUrl is the url of the server that manages the edited account
     */
    protected void saveValues(String sapiServerUrl, String currentPassword) {

        // Save whatever has been filled to the internal profileModel
        ProfileHelper helper = new ProfileHelper(Controller.getInstance());
        // The stored profile is edited in place. A null field value keeps the stored value, while
        // an empty string overwrites it.
        ProfileModel profileModel = helper.getProfileFromConfiguration();

        for (ProfileProperty.Property property : getPropertiesStateMap().keySet()) {
            String value = personalInfoView.getUserProvidedValueFor(property);
            if (value != null) {
                profileModel.setProperty(property, value);
            }
        }

        // Now update the user profile (this can be an asynchronous task)
        ProfileHelper.UpdateUserProfileAndConfigurationTask updateTask = helper.new UpdateUserProfileAndConfigurationTask(
                profileModel, this, sapiServerUrl, currentPassword);
        // The task only gets queued here. It receives this controller, so failures come back
        // through onProfileUpdateError.
        Controller.getInstance().getNetworkTaskExecutor()
            .scheduleTaskWithPriority(updateTask, 20, 10);

        personalInfoView.removeFocusFromViews();
    }

    /**
     * Only properties in the state map are compared, so USERID is skipped when it was removed.
     */
    public boolean hasUnsavedChanges() {
        for (ProfileProperty.Property property : getPropertiesStateMap().keySet()) {
            if (propertyChanged(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any of the sensitive properties (determined by ProfileProperty.Property#isSensitive) has been
     * edited.
     */
    private boolean sensitivePropertiesChanged() {
        for (ProfileProperty.Property property : getPropertiesStateMap().keySet()) {
            if (property.isSensitive() && propertyChanged(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null field value counts as unchanged, and a null stored value compares as "". For example,
     * stored null with field "" gives false, and with field "a" gives true.
     */
    private boolean propertyChanged(ProfileProperty.Property property) {
        String newValue = personalInfoView.getUserProvidedValueFor(property);
        String oldValue = getProfileProperty(property).getValue();

        if (newValue == null || newValue.equals(oldValue == null ? "" : oldValue)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Validates the given value for the given profile property
     *
     * @param property the profile property
     * @param value    the property value to be validated
     * @return null if the value is valid or an error message that can be displayed to the user if it is not
     */
    protected String validate(ProfileProperty.Property property, String value) {
        // Only PHONENUMBER (optional) and EMAIL (required) are checked; every other property is
        // accepted.
        switch (property) {
            case PHONENUMBER: {
                // Validate the phone number, but if the input is empty no error is returned
                if (!StringUtil.isNullOrEmpty(value)) {
                    if (!new ProfileHelper(Controller.getInstance()).isValidPhoneNumber(value)) {
                        return Controller.getInstance().getLocalization()
                                .getLanguage("accountsettings_invalid_phone_number");
                    }
                }
                break;
            }
            case EMAIL: {
                if (StringUtil.isNullOrEmpty(value)) {
                    return Controller.getInstance().getLocalization().getLanguage(
                            "accountsettings_empty_email_address");
                }
                if (!(new ProfileHelper(Controller.getInstance())).isValidEmail(value)) {
                    return Controller.getInstance().getLocalization().getLanguage(
                            "accountsettings_invalid_email_address");
                }
                break;
            }
        }

        return null;
    }

    /**
     * Returns the current value of the given profile property
     */
    public ProfileProperty getProfileProperty(ProfileProperty.Property property) {
        // The value comes from configuration, not from the view, so it serves as the "old" value
        // in change checks. Properties without a case return null.
        String value;
        String labelKey;
        switch (property) {
            case FIRSTNAME: {
                labelKey = "account_lbl_firstname";
                value = Controller.getInstance().getConfiguration().getFirstName();
                break;
            }
            case LASTNAME: {
                labelKey = "account_lbl_lastname";
                value = Controller.getInstance().getConfiguration().getLastName();
                break;
            }
            case EMAIL: {
                labelKey = "account_lbl_email";
                value = Controller.getInstance().getConfiguration().getEmail();
                break;
            }
            case PHONENUMBER: {
                labelKey = "account_lbl_phone";
                value = Controller.getInstance().getConfiguration().getPhoneNumber();
                break;
            }
            case USERID: {
                labelKey = "account_lbl_username";
                value = getAppropriateValueForUsername();
                break;
            }
            default:
                return null;
        }

        // The value is uneditable if it is one of the login fields.
        final String label = Controller.getInstance().getLocalization().getLanguage(labelKey);
        // The state is recomputed from the login fields on each call and ignores the cached
        // propertiesStateMap.
        ProfileProperty.State profilePropertyState = getUneditableProperties().contains(property) ?
                ProfileProperty.State.UNEDITABLE :
                property.getDefaultState();
        return new ProfileProperty(property, label, value, profilePropertyState);
    }

    /*
     * No matter what the SAPI server logs users in with, i.e. e-mail or phone number, their usernames are returned
     * as the userid. However since we have flows with endpoints that require to show the username information
     * when the service logs in with e.g. e-mail, we need to conditionally know what to show. This function does this.
     */
    private String getAppropriateValueForUsername() {
        // The first login field decides which stored value is shown as the username. With no login
        // fields, the USERID value is used.
        List<? extends ProfileProperty.Property> uneditableProps = getUneditableProperties();
        if (uneditableProps.isEmpty()) {
            return Controller.getInstance().getConfiguration().getProfileModel()
                    .getPropertyValue(ProfileProperty.Property.USERID);
        } else {
            return Controller.getInstance().getConfiguration().getProfileModel()
                    .getPropertyValue(uneditableProps.get(0));
        }
    }

    /**
     * Returns the user profile fields (the login fields) which are uneditable
     *
     * @return list of properties which can not be edited
     */
    protected List<? extends ProfileProperty.Property> getUneditableProperties() {
        // A new list is built on each call. A missing or unparsable JSON gives an empty list,
        // which makes every property editable. Login field names that map to no property are
        // skipped.
        List<ProfileProperty.Property> uneditable = new ArrayList<>();
        String systemInformationJson = Controller.getInstance().getConfiguration().getSystemInformationJson();
        if (systemInformationJson == null) {
            return uneditable;
        }

        try {
            JSONObject systemInformation = new JSONObject(systemInformationJson);
            SystemInformationModel model = SystemInformationModel.fromJSON(systemInformation);
            Iterator<String> iterator = model.getLoginFields().iterator();
            while (iterator.hasNext()) {
                ProfileProperty.Property property = JSONUtil.getProfilePropertyFromString(iterator.next());
                if (property != null) {
                    uneditable.add(property);
                }
            }

            return uneditable;
        } catch (JSONException e) {
            // Return the default empty list in case of error
        }
        return uneditable;
    }

    /**
     * This method is called when updating the personal information fails for any reason. It will display the reason for
     * the failure and update the account-editing views to correspond to any new Identity Service defaults.
     *
     * @param sapiErrors is the list of errors that occurred during profile update.
     */
    public void onProfileUpdateError(List<SapiResultError> sapiErrors) {
        onProfileUpdateError(sapiErrors, null);
    }

    /**
     * This method is called when updating the personal information fails for any reason. It will display the reason for
     * the failure and update the account-editing views to correspond to any new Identity Service defaults.
     *
     * @param sapiErrors    is the list of errors that occurred during profile update.
     * @param customMessage is a custom error message to display (if not null).
     */
    public void onProfileUpdateError(List<SapiResultError> sapiErrors, String customMessage) {
        // An empty list shows nothing and reloads nothing.
        if (sapiErrors.isEmpty()) {
            return;
        }

        // Only the first error's message is shown, but the codes below are gathered from every
        // error.
        SapiResultError sapiError = sapiErrors.get(0);

        // Default to the server-supplied error message, but still allow override with a custom error message
        String errorMessage = sapiError.getMessage();
        if (!StringUtil.isNullOrEmpty(customMessage)) {
            errorMessage = customMessage;
        }
        Controller.getInstance().getDisplayManager().showMessage(personalInfoView.getScreen(), errorMessage);

        Collection<String> errorCodes = new Vector<>();

        // Get all of the error codes from each error.
        for (SapiResultError error : sapiErrors) {
            errorCodes.add(error.getCode());
        }

        // Check that we have had a 'bad' change failure (changing certain fields 'by accident')
        if (errorCodes.contains("PRO-1142") || errorCodes.contains("PRO-1134")) {
            // Reload the server login fields
            reloadLoginFieldsFromServer();

            // Clearing the cache makes the next getPropertiesStateMap re-read the login fields
            // before the view reloads.
            propertiesStateMap = null;
            // Tell the views to reload the account details
            personalInfoView.reloadFields();

        }
    }

    /**
     * Reload the login fields from server
     */
    private void reloadLoginFieldsFromServer() {
        // Update the server capabilities because the login fields might have changed and therefore the displayed
        // values
        getServerCapsHandler().startServerCapsCheck(/* showProgressOnUI = */false, /* sync = */false);
    }

    /**
     * A new handler is created on each call; subclasses can override this to supply another one.
     */
    protected ServerCapsHandler getServerCapsHandler() {
        // Create the handler that will be called on response from the request
        SubscriptionHandler subscriptionHandler = new SubscriptionHandler(Controller.getInstance().getConfiguration());
        return new ServerCapsHandler(Controller.getInstance().getConfiguration(), subscriptionHandler);
    }

}
