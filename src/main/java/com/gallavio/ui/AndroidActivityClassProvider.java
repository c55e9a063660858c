/*
 * Resolves each platform-independent screen id to the Android activity class that shows it. The
 * constructor fills one EnumMap, and getScreenClass only reads it afterwards. The SSO login id is
 * kept out of the map and is resolved by class name through reflection on every call. An id that
 * has no map entry and is not the SSO case yields null, and callers must handle that null. The
 * blog screen is reached through getBlogActivity, since its class is not a value in the map.
 */
package com.gallavio.ui;

import com.gallavio.android.activities.AndroidAboutScreen;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidAppListBackupScreen;
import com.gallavio.android.activities.AndroidAppListRestoreScreen;
import com.gallavio.android.activities.AndroidCallLogBackupScreen;
import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.android.activities.AndroidCollectionFileItemPreview;
import com.gallavio.android.activities.AndroidCollectionMediaItemPreview;
import com.gallavio.android.activities.AndroidConfigurationScreen;
import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.android.activities.AndroidFamilyInviteScreen;
import com.gallavio.android.activities.AndroidGetContentFromScreen;
import com.gallavio.android.activities.AndroidLabelMembersScreen;
import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidMontageScreen;
import com.gallavio.android.activities.AndroidMyConnectionsScreen;
import com.gallavio.android.activities.AndroidOAuth2WebViewScreen;
import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.AndroidPicOfTheDayPreviewScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.activities.AndroidPromotedPlanScreen;
import com.gallavio.android.activities.AndroidSecureStuffScreen;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.AndroidSmsBackupScreen;
import com.gallavio.android.activities.AndroidSourceFilteredView;
import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.AndroidThisDeviceSelectionActivity;
import com.gallavio.android.activities.AndroidWatchfolderSelectionScreen;
import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.android.activities.AndroidLabelsScreen;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.AndroidReceiveShare;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.activities.AndroidSearchScreen;
import com.gallavio.android.activities.AndroidServiceAuthenticatorScreen;
import com.gallavio.android.activities.AndroidServiceInfoScreen;
import com.gallavio.android.activities.AndroidServiceSettingsScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.android.activities.ResetActivity;
import com.gallavio.android.activities.SharedScreen;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.ui.mobileconnect.MobileConnectLoginScreen;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.ui.webview.WebViewErrorScreen;
import com.gallavio.ui.webview.WebViewScreen;
import com.gallavio.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * The activities of the Android app, by screen id.
 */
public class AndroidActivityClassProvider implements ActivityClassProvider {

    /**
     * Tag passed to Log.error, so the failed SSO lookup below can be traced to this provider in
     * the log output.
     */
    private static final String TAG_LOG = "AndroidActivityClassProvider";

    /**
     * EnumMap keeps one slot per ScreenID constant, so a lookup is an array access by ordinal
     * rather than a hash. It rejects a null key on put, but get(null) just returns null, so
     * getScreenClass(null) returns null instead of throwing. Only the constructor writes to it,
     * and it holds any Class<?> without checking its type.
     */
    private final Map<Controller.ScreenID, Class<?>> screens = new EnumMap<>(Controller.ScreenID.class);

    /**
     * Registers every supported screen, and each instance builds its own map. If the same id were
     * put twice, the later put would replace the earlier class. Several ids may share one class,
     * as the two family screens below do, so the map cannot be inverted to find an id from a
     * class.
     */
    public AndroidActivityClassProvider() {
        // Any ScreenID left out of these puts, such as SSO_LOGIN_SCREEN_ID, gives a null result
        // from getScreenClass unless that method handles it before the lookup.
        screens.put(Controller.ScreenID.SPLASH_SCREEN_ID, AndroidSplashScreen.class);
        screens.put(Controller.ScreenID.LOGIN_SCREEN_ID, AndroidLoginScreen.class);
        screens.put(Controller.ScreenID.SIGNUP_SCREEN_ID, AndroidSignupScreen.class);
        screens.put(Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID, AndroidEmailRequestScreen.class);
        screens.put(Controller.ScreenID.HOME_SCREEN_ID, AndroidMainScreen.class);
        screens.put(Controller.ScreenID.SETTINGS_SCREEN_ID, AndroidSettingsScreen.class);
        screens.put(Controller.ScreenID.WELCOME_SCREEN_ID, AndroidWelcomeScreen.class);
        screens.put(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, AndroidAccountSettingsScreen.class);
        screens.put(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_EDIT_PICTURE_ID, AndroidEditPictureAccountScreen.class);
        screens.put(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, AndroidLabelPickerScreen.class);
        screens.put(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID, AndroidOAuth2WebViewScreen.class);
        screens.put(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN, MobileConnectLoginScreen.class);
        screens.put(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID, TrackPlaybackQuestion.class);
        screens.put(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, AndroidTermsOfServiceScreen.class);
        screens.put(Controller.ScreenID.SECURE_STUFF_SCREEN_ID, AndroidSecureStuffScreen.class);
        screens.put(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, AndroidMyConnectionsScreen.class);
        screens.put(Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID, AndroidThisDeviceSelectionActivity.class);
        screens.put(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID, AndroidWatchfolderSelectionScreen.class);
        screens.put(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID, ExpandPhoneActivity.class);
        screens.put(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID, AndroidFamilyInviteScreen.class);
        // Creating a family goes through the same screen: it creates the family, invites, and
        // reports the creation to its caller
        screens.put(Controller.ScreenID.FAMILY_INVITATION_INTERMEDIATE_SCREEN, AndroidFamilyInviteScreen.class);
        screens.put(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID, SimpleEditProfileActivity.class);
        screens.put(Controller.ScreenID.GET_CONTENT_FROM_SCREEN_ID, AndroidGetContentFromScreen.class);
        screens.put(Controller.ScreenID.SMS_BACKUP_SCREEN, AndroidSmsBackupScreen.class);
        screens.put(Controller.ScreenID.APP_LIST_BACKUP_SCREEN, AndroidAppListBackupScreen.class);
        screens.put(Controller.ScreenID.APP_LIST_RESTORE_SCREEN, AndroidAppListRestoreScreen.class);
        screens.put(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, AndroidAlbumCollectionScreen.class);
        screens.put(Controller.ScreenID.OPEN_COLLECTION_SCREEN_ID, AndroidOpenCollectionScreen.class);
        screens.put(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, AndroidPicOfTheDayPreviewScreen.class);
        screens.put(Controller.ScreenID.COLLECTION_MEDIA_ITEM_PREVIEW_SCREEN_ID, AndroidCollectionMediaItemPreview.class);
        screens.put(Controller.ScreenID.COLLECTION_FILE_ITEM_PREVIEW_SCREEN_ID, AndroidCollectionFileItemPreview.class);
        screens.put(Controller.ScreenID.MONTAGE_SCREEN_ID, AndroidMontageScreen.class);
        screens.put(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, AndroidLabelMembersScreen.class);
        screens.put(Controller.ScreenID.PRIVACY_WEBVIEW, PrivacyWebViewScreen.class);
        screens.put(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, AndroidSelectiveUploadScreen.class);
        screens.put(Controller.ScreenID.WEB_VIEW_SCREEN_ID, WebViewScreen.class);
        screens.put(Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID, WebViewErrorScreen.class);
        screens.put(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, AndroidChooseSubscriptionScreen.class);
        screens.put(Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID, AndroidPromotedPlanScreen.class);
        screens.put(Controller.ScreenID.CONFIGURATION_SCREEN_ID, AndroidConfigurationScreen.class);
        screens.put(Controller.ScreenID.CONTACTS_SCREEN_ID, AndroidContactsScreen.class);
        screens.put(Controller.ScreenID.ABOUT_SCREEN_ID, AndroidAboutScreen.class);
        screens.put(Controller.ScreenID.CALL_LOG_BACKUP_SCREEN, AndroidCallLogBackupScreen.class);
        screens.put(Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID, AndroidPickItemsFromSource.class);
        screens.put(Controller.ScreenID.OPEN_ITEM_SCREEN_ID, AndroidOpenItemScreen.class);
        screens.put(Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID, AndroidServiceAuthenticatorScreen.class);
        screens.put(Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID, AndroidServiceSettingsScreen.class);
        screens.put(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID, AndroidServiceInfoScreen.class);
        screens.put(Controller.ScreenID.SAVE_TO_SCREEN_ID, AndroidSaveToScreen.class);
        screens.put(Controller.ScreenID.RECEIVE_SHARE_SCREEN_ID, AndroidReceiveShare.class);
        screens.put(Controller.ScreenID.DEBUG_TOOL_ID, AndroidDebugToolScreen.class);
        screens.put(Controller.ScreenID.RESET_SCREEN_ID, ResetActivity.class);
        screens.put(Controller.ScreenID.SEARCH_SCREEN_ID, AndroidSearchScreen.class);
        screens.put(Controller.ScreenID.SOURCE_FILTERED_VIEW_SCREEN_ID, AndroidSourceFilteredView.class);
        screens.put(Controller.ScreenID.LABELS_SCREEN, AndroidLabelsScreen.class);
        screens.put(Controller.ScreenID.SHARED_SCREEN_ID, SharedScreen.class);
        screens.put(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID, IntroduceYourselfEditProfileActivity.class);
    }

    /**
     * The SSO login screen is the class named by the customization.
     */
    @Override
    public Class<?> getScreenClass(Controller.ScreenID screenId) {
        // Checked before the map lookup because SSO_LOGIN_SCREEN_ID is never put into the map, and
        // without this branch it would resolve to null. The == comparison is exact for enum
        // constants and is simply false for a null id.
        if (screenId == Controller.ScreenID.SSO_LOGIN_SCREEN_ID) {
            // The name is read from the customization on each call rather than stored at
            // construction, so the result follows what the customization reports at the time of
            // the call. It must be a fully qualified binary name, for example with $ before a
            // nested class name, or forName fails.
            String className = Controller.getInstance().getCustomization().getSSOLoginActivityName();
            try {
                // Class.forName loads through the calling class's loader and initializes the
                // class, so its static initializers run on the first successful lookup.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Logs the name that was tried along with the exception. This log entry is the
                // only record of the cause, because the caller receives just null.
                Log.error(TAG_LOG, "SSO login screen not found: " + className, e);
                // Returning null makes a missing SSO class look to the caller exactly like an id
                // with no mapping.
                return null;
            }
        }
        // For every id other than SSO, the result is the registered class, or null when none was
        // put. Nothing here modifies the map, so repeated calls give the same answer.
        return screens.get(screenId);
    }

    @Override
    public Class<?> getBlogActivity() {
        // Returns the same class on every call, whatever screen is involved, and no map entry
        // points to it.
        return MainBlogActivity.class;
    }
}
