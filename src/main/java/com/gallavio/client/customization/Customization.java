package com.gallavio.client.customization;

import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.Box;
import com.gallavio.sync.client.StorageLimit;

import java.util.Map;
import java.util.Set;

/**
 * This interface defines the contract that any class implementing the
 * customizations of the application must satisfy. The interface contains
 * methods for all items that can be customized in the application
 *
 */
public interface Customization {

    /**
     * DBDIRECTORY is the path of the directory used by the client to
     * store the persistent data that need to be saved in text format
     * (server settings and logs).
     * The format of the string is OS specific.
     */
    public String getDBDirectory();

    /** Returns a Box with the icon for the user source */
    public Box getSourceIcon(int sourceId);

    /** Returns a Box with the place holder icon for the user source */
    public Box getSourcePlaceHolderIcon(int sourceId);

    /** Returns a Box with the place holder icon for the labels of the user source */
    public Box getSourceLabelsPlaceHolderIcon(int sourceId);

    /** Returns a Box with the file icon per the passed name */
    public Box getFilePreviewIcon(String name);

    /** Returns an file thumbnail icon color for the given filename */
    public int getFileThumbnailIconColor(String name);

    public int pickColorForTrackIcon(long id);

    public boolean isAudio(String filename);

    public String getPhoneNumber();

    public String getFirstName();

    public String getLastName();

    public String getActiveDeviceId();

    public String getUserDefault();

    public String getPasswordDefault();

    public String getServerUriDefault();

    public String[] getBottomBarTabNames();

    public int getAuthTypeDefault();

    public boolean isAutomaticImportItemsIntoDigitalLife();

    public boolean getImportAllOnFirstScan();

    public int getDefaultSyncMode();

    public int getDefaultSourceSyncMode(int sourceId);

    public int getDefaultMSUValidationMode();

    public boolean useBandwidthSaverMedia();

    public int getBandwidthSaverStatus();

    public int getRoamingSaverStatus();

    /**
     * Most of the getters below carry no documentation; their meaning rests on each
     * implementation.
     */
    public int getMonitorStatus();

    /**
     * Returns the number of seconds to delay the handling of the C2S push
     * such that multiple requests can be merged.
     * @return
     */
    public int getC2SPushDelay();

    /**
     * Return true if the client should trigger the actions for the C2S push
     * for all the sources.
     */
    public boolean getTriggerC2SPushForAllSources();

    /**
     * Returns the port for SMS push
     * @return
     */
    public int getS2CPushSmsPort();

    public String getVersion();

    /**
     * The product name the user agent of the app's requests starts with.
     */
    public String getUserAgentName();

    public String getSignupUrl();

    public String getSignupCallback();

    public String getCopyright();

    public String getPortalURL();

    /**
     * The ssl_certificate_skipped setting. Whatever its value, the client still checks the
     * server's SSL certificate and host name with the platform's defaults
     * @return
     */
    public boolean isSslCertificateSkipped();

    public String getFirstRunAndLoginUrl();

    /**
     * Returns the callback to be called after a success User login or user signup
     */
    public String getFirstRunAndLoginCallbackUrl();

   /**
    * Returns true if the email/phone check screen has to be shown when
    * mobile signup is attempted
    */
    public boolean isEmailRequestScreenEnabled();

    /**
     * Returns the url to visit when the user asks for help.
     *
     * @return the url to visit when the user asks for help.
     */
    public String getHelpFromUrl();

    /**
     * Returns the callback
     *
     * @return the callback.
     */
    public String getHelpCallback();

    /**
     * If true, WBXML encoding is used for comunication between server and
     * client, otherwise plain XML is used
     * @return true if WBXML encoding is used for comunication between server and
     * client, otherwise plain XML is used
     */
    public boolean getUseWbxml();

    /**
     * Returns the maximum number of sync retries allowed when sync API errors
     * are received.
     *
     * @return the maximum number of sync retries allowed when sync API errors
     * are received.
     */
    public int getUploadPermanentErrorsLimit();

    /**
     * Returns the threshold size used by the client when uploading media for
     * bandwidth saving purposes. If the file to upload is greater than the
     * threshold we stop the current sync and risize the file.
     *
     * This method must return the max file size threshold expressed in bytes
     * because threshold values originate from storage quotas that are always
     * expressed in bytes.
     *
     * @return the bandwidth saver threshold expressed in bytes
     */
    public long getMaxAllowedFileSizeThresholdForBWS();

    public boolean sendLogEnabled();

    public String getPrivacyPolicyUrl();

    public String getPrivacyPageUrl();

    public boolean isPrivacyEntryInConfigurationScreen();

    public boolean useBandwidthSaverEvents();

    public boolean useBandwidthSaverContacts();

    public String getPasswordChangeUrl();

    public boolean isPasswordChangeFromUrlAvailable();

    public boolean getPrefillPhoneNumber();

    public boolean isCredentialsRecoveryFromUrlAvailable();

    public String getCredentialsInfoDefault();

    /**
     * Raw Set, so this interface does not fix the element type.
     */
    public Set getAvailableSources();

    public String[] getRefreshablesOrder();

    /**
     * @return true if the user uses a custom font. When using a custom font the images
     * related to the GUI needs to be customized.
     */
    public boolean isUsingCustomFont();

    public boolean isUsingCustomTitleFont();

    public boolean isSourceActive(int sourceId);

    /**
     * @return true if the application uses the Photo Editing SDK.
     */
    public boolean isUsingPhotoEditingSDK();

    public MainScreenController.WidgetId getHomeWidgetId();

    public String getTermsAndConditionsUrl();

    public boolean isTermsAndConditionsShownAtLogin();

    public String getMobileConnectLoginUrl();

    public Map<String, String> getOAuth2SignatureValidationKeys();

    public String getOAuth2AuthTokenUri();

    public String getOAuth2AccessTokenUri();

    public boolean getOAuth2NonceValidationEnabled();

    public String getOAuth2RevokeTokenUrl();

    public String getOAuth2LoggedOutUrl();

    public String getOAuth2RedirectUri();

    public String getOAuth2ClientId();

    public String getOAuth2ClientSecret();

    public String getOAuth2Scope();

    public String getOAuth2ExtraParameters();

    /**
     * A nested enum in an interface is implicitly public and static. Its constants are the values
     * getOauthLoginScreenType can return.
     */
    public enum OAuthLoginScreenType { WEBVIEW, NATIVE, MOBILECONNECT, SSO }

    public OAuthLoginScreenType getOauthLoginScreenType();

    public boolean isMonitorFrameworkEnabled();

    public int getSnapshotAutoBackupPeriod();

    public String getCredentialsRecoveryUrl();

    public long getExpandPhoneAlertThreshold();

    public boolean isExpandPhoneAlertEnabled();

    public boolean isSubscriptionButtonAvailable();

    public boolean isTerminateServiceButtonShown();

    public String getFirebaseSDKWrapperClassName();

    public boolean isInteractiveSetupEnabled();

    public boolean getContactsImportEnabled();

    public boolean isNativeDataSyncEnable();

    public boolean isSimpleSetup();

    public boolean enableResetCommand();

    public boolean isLogEnabledInSettingsScreen();

    public String getDataPlanUrl();

    public boolean getMobileSignupEnabled();

    public boolean isSubscriptionCancelShown();

    public boolean forceTraceLog();

    public int getMaxThumbnailsCountInMainScreen();

    public boolean isFaceDetectionEnabled();

    public int getFaceDetectionMinimalFaceNumber();

    public boolean getAddShowPasswordField();

    public boolean isExternalUpgradeLinkUrl();

    /**
     * Interface methods are implicitly public, so leaving out the modifier here and below changes
     * nothing.
     */
    String getExternalUpgradeLinkUrl();

    public int getAutoSyncPeriod();

    public int getAutoServiceAlarmPeriod();

    public boolean externalUpgradeLinkButtonForcedToShown();

    boolean externalUpgradeLinkWithSSOIntegration();

    String externalUpgradeLinkWithSSOIntegrationCallback();

    boolean externalUpgradeLinkWithSSOIntegrationMenuButton();

    String getExternalUpgradeLinkWithSSOIntegrationParameterName();

    public boolean isNativeShareAllowed();

    public String getSSOLoginActivityName();

    public String getSSOLogoutActivityName();

    public boolean isOauthWithAuthInBody();

    public boolean getUseLowerCaseForUILabels();

    public boolean isSignupFromExternalUrlAvailable();

    public String getSSOOAuth2AuthenticatorClassName();

    public boolean getSecureStuffAlertCheckBoxDefault();

    public boolean getMyConnectionsCheckBoxDefault();

    public boolean getFamilyCreateSidemenuAlertCheckBoxDefault();

    /**
     * Takes a server feature and answers per feature, rather than through one getter per feature.
     */
    public boolean isFeatureEnabledInsideBranding(ServerCaps.Feature feature);

    /**
     * Max allowed size for items in bytes. If an item size exceeds this limit,
     * it is skipped on upload and not synced. Useful to avoid uploading corrupted
     * or never ending items.
     *
     * This method must return the max file size threshold expressed in bytes
     * because threshold values originate from storage quotas that are always
     * expressed in bytes.
     *
     * @return the max allowed item size expressed in bytes.
     */
    public long getMaxAllowedFileSizeForItems();

    public boolean isShowInactiveSubscriptionsEnabled();

    String getChromecastCastApiId();

    boolean isShowIntroScreen();

    boolean isSMSBackupEnabled();

    boolean isSslCertificateCustomized();

    StorageLimit getStorageLimit();
}
