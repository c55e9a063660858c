/*
 * Builds localized notifications for account, family, highlight, label, space-saver, roaming and
 * feature prompts and hands them to the display manager taken from the controller at construction.
 * Each public show method fills a NotificationData through its factory, substitutes placeholders
 * such as ${APP_NAME}, ${USER} or ${LABEL_NAME} in the text, and routes it through the private
 * showNotification. By default that path hides every current notification first and then shows the
 * new one only while the static enabled flag is set. Methods that want an image first load it on
 * the RxJava io scheduler and show the notification from the success or the error callback, the
 * latter without a preview. Label notifications keep other notifications visible and use ids
 * computed from the label id.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.LabelRemoteBitmapsProvider;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Controller responsible for the management of the statusbar notifications.
 */
public class NotificationController {

    /**
     * Extra key under which both highlight notification builders store the highlight label's id.
     */
    public static final String HIGHLIGHT_ID_FROM_NOTIFICATION = "HIGHLIGHT_ID_FROM_NOTIFICATION";

    /**
     * Fixed ids passed to the factory; many show methods share the basic id, while roaming saver
     * and space saver each use their own.
     */
    public static final int NOTIFICATION_ID_BASIC = 12;
    public static final int NOTIFICATION_ID_ROAMING_SAVER = 13;
    public static final int NOTIFICATION_ID_SPACESAVER = 14;
    public static final int NOTIFICATION_ID_NEW_ITEM_LABELS = 15;
    public static final int NOTIFICATION_ID_NEW_USER_LABELS = 16;


    /**
     * Both are read once from the controller in the constructor; when displayManager is null the
     * show and hide methods do nothing beyond logging.
     */
    private DisplayManager displayManager;
    private Localization localization;

    /**
     * Static, so a single switch is shared by every instance of this class; showNotification
     * checks it, showNotificationAllways ignores it, and it starts as true.
     */
    private static boolean enabled = true;

    private static final String TAG_LOG = NotificationController.class.getSimpleName();

    public NotificationController(Controller controller) {
        displayManager = controller.getDisplayManager();
        localization = controller.getLocalization();
    }

    /**
     * Goes through showNotificationAllways, so this warning removes all current notifications and
     * appears even while notifications are disabled.
     */
    public void showNotificationChangedCredentials() {
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_WARNING,
                localization.getLanguage("notification_no_longer_active"),
                localization.getLanguage("app_name"),
                localization.getLanguage("notification_invalid_credentials"),
                null).setPersistent(false);
        showNotificationAllways(data);
    }

    /**
     * Only state 1 and state 2 produce a notification; any other value returns before anything is
     * hidden or shown.
     */
    public void showNotificationRoamingSaver(int state) {

        String message = null;
        String ticker = null;
        String title = null;

        switch (state) {
            case 1: {
                ticker = localization.getLanguage("notification_roaming_saver_green_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_green_light_title");
                message = localization.getLanguage("notification_roaming_saver_green_light_message");
                break;
            }
            case 2: {
                ticker = localization.getLanguage("notification_roaming_saver_red_light_ticker");
                title = localization.getLanguage("notification_roaming_saver_red_light_title");
                message = localization.getLanguage("notification_roaming_saver_red_light_message");
                break;
            }
            default: {
                return;
            }
        }

        // Only the message gets its ${APP_NAME} token filled with the localized app name; ticker
        // and title are used as loaded.
        message = StringUtil.replaceAll(message,"${APP_NAME}",localization.getLanguage("app_name"));

        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_ROAMING_SAVER, NotificationData.SEVERITY_WARNING,
                    ticker, title, message, null).setPersistent(false);
        showNotification(data);
    }

    /**
     * Loads the item's preview off the calling thread and shows the family notification from
     * either callback, so a failed load still shows it without an image. With no observeOn, both
     * callbacks run on the io scheduler thread rather than the caller's.
     */
    public void showNotificationNewItemIntoFamilyWall(Long itemId) {
        retrieveFamilyItemBitmap(itemId).subscribe(
                this::showFamilyNotificationWithPreview,
                e -> showFamilyNotificationWithPreview(null));
    }

    /**
     * The same localized string serves as ticker and message; sound is on and the widget extra
     * names the family widget.
     */
    private void showFamilyNotificationWithPreview(@Nullable Bitmap bitmapPreview) {
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"),
                localization.getLanguage("app_name"),
                localization.getLanguage("family_wall_new_stuff_in_family_hub_notification"),
                null)
                .setPersistent(false)
                .setMakeSound(true)
                .setBitmapPreview(bitmapPreview)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);

        showNotification(data);
    }

    /**
     * Resolves the item through the family plugin's metadata table, asks a new ThumbnailsProvider
     * for the remote preview path and decodes that file. Nothing runs until subscription, and then
     * on Schedulers.io. If decodeFile returns null, RxJava 2's fromCallable signals a
     * NullPointerException, so callers reach their error callback and show no preview; any
     * exception thrown during the lookup goes the same way.
     */
    private Single<Bitmap> retrieveFamilyItemBitmap(final Long itemId) {
        Callable<? extends Bitmap> callable = () -> {
            RefreshablePlugin refreshablePlugin = Controller.getInstance()
                    .getRefreshablePluginManager()
                    .getFamilyPlugin();
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(
                    refreshablePlugin.getSapiRemoteItemsRetriever(),
                    refreshablePlugin.getThumbnailsNameProvider(),
                    Controller.getInstance());
            String itemPath = thumbnailsProvider
                    .getRemotePreview(itemTuple, refreshablePlugin.getMetadataTable());

            return BitmapFactory.decodeFile(itemPath);
        };

        return Single.<Bitmap>fromCallable(callable).subscribeOn(Schedulers.io());
    }

    /**
     * Carries only the family widget extra and no sound, unlike the new-item and new-member family
     * notifications.
     */
    public void showNotificationCreateYourFamily() {
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("family_notification_invitation_create_family"),
                localization.getLanguage("app_name"),
                localization.getLanguage("family_notification_invitation_create_family"),
                null)
                .setPersistent(false)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);
        showNotification(data);
    }

    public void showNotificationAccountInGracePeriod(){
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("grace_period_message_native_notification"),
                localization.getLanguage("app_name"),
                localization.getLanguage("grace_period_message_native_notification"),
                null)
                .setPersistent(false);
        showNotification(data);
    }

    /**
     * The targets vector, home screen then secure stuff screen, is passed as the factory's tag
     * argument; the SECURE_STUFF extra is set to FROM_NOTIFICATION.
     */
    public void showNotificationThisDeviceUnprotectedItems() {
        Vector targets = new Vector();
        targets.add(Controller.ScreenID.HOME_SCREEN_ID);
        targets.add(Controller.ScreenID.SECURE_STUFF_SCREEN_ID);
        NotificationData data = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
                localization.getLanguage("app_name"),
                localization.getLanguage("thisDevice_unprotectedItems_notificationMessage"),
                targets)
            .setPersistent(false).setExtra("SECURE_STUFF", "FROM_NOTIFICATION");
        showNotification(data);
    }

    /**
     * The ${APP_NAME} token is filled before the message is used as both ticker and text; targets
     * go into the tag as in the other screen-targeted notifications.
     */
    public void showNotificationMyConnections() {
        Vector targets = new Vector();
        targets.add(Controller.ScreenID.HOME_SCREEN_ID);
        targets.add(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        String message = localization.getLanguage("my_connections_notification");
        message = StringUtil.replaceAll(message, "${APP_NAME}",localization.getLanguage("app_name"));
        NotificationData data = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC,
                NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                targets)
            .setPersistent(false).setExtra("MY_CONNECTIONS", "FROM_NOTIFICATION");
        showNotification(data);
    }

    /**
     * Delegates by id to the display manager; with no display manager only the debug log line
     * happens.
     */
    public void hideNotification(int id){
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Hiding notification with id " + id);
        }
        if(displayManager != null) {
            displayManager.hideNotification(id);
        }
    }

    /**
     * Both showNotification with clearing and showNotificationAllways call this before showing, so
     * it also runs while notifications are disabled.
     */
    public void hideAllNotifications() {
        if (displayManager != null) {
            displayManager.hideAllNotifications();
        }
    }

    /**
     * Enable notifications (default).
     */
    public synchronized void enableNotifications() {
        Log.trace(TAG_LOG, "enableNotifications");

        // The flag is static, so enabling through any instance lets showNotification display again
        // for all of them.
        enabled = true;
        if (displayManager != null) {
            displayManager.enableNotifications();
        }
    }

    /**
     * Disable all the notifications.
     */
    public synchronized void disableNotifications() {
        Log.trace(TAG_LOG, "disableNotifications");

        // After this, showNotification still hides existing notifications but shows nothing new,
        // while showNotificationAllways keeps showing.
        enabled = false;
        if (displayManager != null) {
            displayManager.disableNotifications();
        }
    }

    /**
     * Hiding happens before the enabled check, so with clearNotifications true a disabled
     * controller still removes what is on screen and then shows nothing. The label methods pass
     * false so their notifications appear beside the others.
     */
    private void showNotification(boolean clearNotifications, NotificationData data) {
        if (clearNotifications) {
            hideAllNotifications();
        }
        if (enabled) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Show notification with id " + data.getId());
            }
            if (displayManager != null) {
                displayManager.showNotification(data);
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Don't show notification with id " + data.getId());
            }
        }
    }

    /**
     * Default path for most show methods: hide everything, then show if enabled.
     */
    private void showNotification(NotificationData data) {
        showNotification(true, data);
    }

    /**
     * Hides all notifications and shows this one regardless of the enabled flag.
     */
    private void showNotificationAllways(NotificationData data) {
        hideAllNotifications();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Ignoring if notifications are available and showing notification with id " + data.getId());
        }
        if (displayManager != null) {
            displayManager.showNotification(data);
        }
    }

    /**
     * The name replaces ${USER} in the localized text; sound is on and the family widget extra is
     * set.
     */
    public void showNotificationNewMemberInYourFamily(String name) {
        String notificationMessage = computeNewMemberInFamilyNotificationMessage(name);
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                notificationMessage ,
                localization.getLanguage("app_name"),
                notificationMessage,
                null)
                .setPersistent(false)
                .setMakeSound(true)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);
        showNotification(data);
    }

    /**
     * Plural variant with no name to substitute; otherwise built like the single-member
     * notification.
     */
    public void showNotificationNewMembersInYourFamily() {
        String notificationMessage = localization.getLanguage("family_notification_new_members_in_family");
        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                notificationMessage ,
                localization.getLanguage("app_name"),
                notificationMessage,
                null)
                .setPersistent(false)
                .setMakeSound(true)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);
        showNotification(data);
    }

    /**
     * Every ${USER} token in the localized string is replaced with the given name.
     */
    private String computeNewMemberInFamilyNotificationMessage(String name) {
        String notificationMessage = localization.getLanguage("family_notification_new_member_in_family");
        return StringUtil.replaceAll(notificationMessage, "${USER}", name);
    }

    /**
     * Computes the freeable space at call time and puts it, formatted by
     * StringUtil.getFileSizeAsHuman, in place of ${SIZE} using String.replace, which replaces
     * every literal occurrence. Both space saver methods share NOTIFICATION_ID_SPACESAVER and
     * target home then the expand phone screen.
     */
    public void showNotificationSpaceSaverCritical() {

        String message = localization.getLanguage("expand_phone_notification_low_space_critical_description");

        long spaceToBeFreed = PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace();
        message = message.replace("${SIZE}", StringUtil.getFileSizeAsHuman(spaceToBeFreed));

        Vector targets = new Vector();
        targets.add(Controller.ScreenID.HOME_SCREEN_ID);
        targets.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_SPACESAVER, NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                targets)
                .setPersistent(false);
        showNotification(data);
    }

    /**
     * Identical to the critical variant except for the localized text key.
     */
    public void showNotificationSpaceSaverNormal() {

        String message = localization.getLanguage("expand_phone_notification_low_space_normal_description");

        long spaceToBeFreed = PlatformFactory.getSpaceSaver().computeSpaceSaverInfo().getSpace();
        message = message.replace("${SIZE}", StringUtil.getFileSizeAsHuman(spaceToBeFreed));

        Vector targets = new Vector();
        targets.add(Controller.ScreenID.HOME_SCREEN_ID);
        targets.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_SPACESAVER, NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                targets)
                .setPersistent(false);
        showNotification(data);
    }

    /**
     * Title and message come from different keys here, and instead of an extra the blog activity
     * class from the controller's provider is attached.
     */
    public void showNotificationCreateBlog() {
        NotificationData data = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                localization.getLanguage("blog_notification_invitation_create_blog_subtitle"),
                localization.getLanguage("blog_notification_invitation_create_blog_title"),
                localization.getLanguage("blog_notification_invitation_create_blog_subtitle"),
                null
            )
            .setPersistent(false).setActivityClass(
               Controller.getInstance().getActivityClassProvider().getBlogActivity()
            );
        showNotification(data);
    }

    /**
     * Exactly one label takes the single-label path; any other size, zero included, goes to the
     * multiple path, which reads index 0 and so throws IndexOutOfBoundsException on an empty list.
     * Callers must pass at least one label.
     */
    public void showNotificationNewHighlight(List<Label> newLabels) {
        if (newLabels.size() == 1) {
            showNotificationNewHighlgiht(newLabels.get(0));
        } else {
            showMultipleHighlightNotification(newLabels);
        }
    }

    /**
     * Only the label at index 0 has its cover loaded and its name shown; the remaining labels only
     * contribute to the count.
     */
    private void showMultipleHighlightNotification(List<Label> newLabels) {
        final Label newestHighlightLabel = newLabels.get(0);
        retrieveHighlightPreview(newestHighlightLabel).subscribe(
                bitmap -> showMultipleHighlightNotificationWithPreview(
                        newestHighlightLabel, bitmap, newLabels.size()),
                e -> showMultipleHighlightNotificationWithPreview(
                        newestHighlightLabel, null, newLabels.size()));
    }

    /**
     * Same load-then-show pattern as the family preview: an error or a null bitmap leads to a
     * notification without preview.
     */
    public void showNotificationNewHighlgiht(final Label newLabel) {
        retrieveHighlightPreview(newLabel).subscribe(
                bitmap -> showHighlightNotificationWithPreview(newLabel, bitmap),
                e -> showHighlightNotificationWithPreview(newLabel, null));
    }

    /**
     * ${N} counts the labels other than the named one: with three new labels the text names label
     * 0 and shows 2.
     */
    private void showMultipleHighlightNotificationWithPreview(
            Label highlight, @Nullable Bitmap preview, int size) {
        String message = localization.getLanguage("highlight_notification_text_multiple");
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", highlight.getName());
        message = StringUtil.replaceAll(message, "${N}", String.valueOf(size - 1));

        NotificationData data = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)
                .setPersistent(false)
                .setBitmapPreview(preview)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .setExtra(HIGHLIGHT_ID_FROM_NOTIFICATION, highlight.getId());

        showNotification(data);
    }

    private void showHighlightNotificationWithPreview(Label highlight, @Nullable Bitmap preview) {
        String message = localization.getLanguage("highlight_notification_text");
        message = StringUtil.replaceAll(message, "${LABEL_NAME}", highlight.getName());

        NotificationData data = NotificationData.Factory.create(
                NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)
                .setPersistent(false)
                .setBitmapPreview(preview)
                .setExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .setExtra(HIGHLIGHT_ID_FROM_NOTIFICATION, highlight.getId());

        showNotification(data);
    }

    /**
     * Looks the cover item up by GUID in the gallery plugin's metadata table, then fetches and
     * decodes the remote preview as the family loader does. A label whose getCover() returns null
     * throws inside the callable, so the error reaches the error callback rather than the caller.
     */
    private Single<Bitmap> retrieveHighlightPreview(final Label newLabel) {
        Callable<? extends Bitmap> callable = () -> {
            RefreshablePlugin refreshablePlugin = Controller.getInstance()
                    .getRefreshablePluginManager()
                    .getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
            Tuple itemTuple = MediaMetadataUtils.getItemFromGuid(
                    newLabel.getCover().getCoverItemId(), refreshablePlugin.getMetadataTable());
            ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(
                    refreshablePlugin.getSapiRemoteItemsRetriever(),
                    refreshablePlugin.getThumbnailsNameProvider(),
                    Controller.getInstance());
            String itemPath = thumbnailsProvider.getRemotePreview(
                    itemTuple, refreshablePlugin.getMetadataTable());

            return BitmapFactory.decodeFile(itemPath);
        };

        return Single.<Bitmap>fromCallable(callable).subscribeOn(Schedulers.io());
    }
    
    /**
     * Text is chosen by key plus the label type, then ${LABEL_NAME} is filled. The id comes from
     * getNotificationIdForNewLabelItems, so each label gets its own id, and passing false to
     * showNotification leaves other notifications visible.
     */
    public void showNotificationNewItemsIntoLabelWithPreview(final Label label, boolean makeSound, @Nullable Bitmap preview) {
        String text = localization.getLanguageWithTag("label_notification_new_items_text",
                label.getLabelType());
        text = StringUtil.replaceAll(text, "${LABEL_NAME}", label.getName());
        NotificationData data = NotificationData.Factory.create(
                getNotificationIdForNewLabelItems(label), NotificationData.SEVERITY_NORMAL,
                text,
                localization.getLanguage("app_name"),
                text,
                null)
                .setPersistent(false)
                .setMakeSound(makeSound)
                .setBitmapPreview(preview)
                .setExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .setExtra("LABEL_NOTIFICATION_TYPE",
                        "ITEM_NOTIFICATION_TYPE");
        showNotification(false, data);
    }

    /**
     * itemId must parse as a long; if it does not, parsing fails inside the callable and the
     * notification is shown without preview.
     */
    public void showNotificationNewItemsIntoLabel(final Label label, final String itemId, boolean makeSound) {
        retrieveSharedLabelItemPreview(itemId, label).subscribe(
                bitmap -> showNotificationNewItemsIntoLabelWithPreview(
                        label, makeSound, bitmap),
                e -> showNotificationNewItemsIntoLabelWithPreview(
                        label, makeSound, null));
    }

    /**
     * Builds a new SAPI handler, sync handler and label manager from the current configuration on
     * every call; this class keeps none of them.
     */
    private LabelRemoteBitmapsProvider createLabelRemoteBitmapsProvider() {
        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        SapiHandler handler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        SapiSyncHandler syncHandler = new SapiSyncHandler(configuration);
        LabelSapiManager manager = new LabelSapiManager(handler, syncHandler);
        return new LabelRemoteBitmapsProvider(manager);
    }

    private Single<Bitmap> retrieveSharedLabelItemPreview(final String itemId, final Label label) {
        Callable<? extends Bitmap> callable = () -> {
            LabelRemoteBitmapsProvider bitmapsProvider = createLabelRemoteBitmapsProvider();
            return bitmapsProvider.getCoverBitmap(Long.parseLong(itemId), label.getGuid());
        };
        return Single.<Bitmap>fromCallable(callable).subscribeOn(Schedulers.io());
    }

    /**
     * Wording depends on how many users joined and on whether this label's users notification is
     * still showing; the id and extras mirror the new-items notification with a different type
     * string.
     */
    public void showNotificationNewUsersJoinedLabel(Label label, List<String> userIdJoinedLabel, boolean makeSound) {
        String message = getMessageForNewLabelUsersNotifications(label, userIdJoinedLabel);
        NotificationData data = NotificationData.Factory.create(
                getNotificationIdForNewLabelUsers(label), NotificationData.SEVERITY_NORMAL,
                message,
                localization.getLanguage("app_name"),
                message,
                null)
                .setPersistent(false)
                .setMakeSound(makeSound)
                .setExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .setExtra("LABEL_NOTIFICATION_TYPE",
                        "USER_NOTIFICATION_TYPE");
        showNotification(false, data);
    }

    /**
     * Targets home then the search screen; extras carry the gallery plugin id and true under
     * FACE_RECOGNITION_SHOW_DIALOG.
     */
    public void showFaceConsentNotification() {
         String message = localization.getLanguage("enable_face_consent_notification_message");

         Vector targets = new Vector();
         targets.add(Controller.ScreenID.HOME_SCREEN_ID);
         targets.add(Controller.ScreenID.SEARCH_SCREEN_ID);

         NotificationData data = NotificationData.Factory.create(NOTIFICATION_ID_BASIC, NotificationData.SEVERITY_NORMAL,
                 message,
                 localization.getLanguage("app_name"),
                 message,
                 targets)
                 .setPersistent(false)
                 .setExtra("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID)
                 .setExtra("FACE_RECOGNITION_SHOW_DIALOG", true);
         showNotification(data);
     }

    /**
     * Prefixes the label id's decimal text with 160, e.g. label id 42 gives the string 16042 and
     * so the int 16042. Integer.valueOf throws NumberFormatException when the result does not fit
     * an int, which happens for any id of eight or more digits, or when the id text is not
     * numeric.
     */
    private int getNotificationIdForNewLabelUsers(Label label) {
        return Integer.valueOf("160" + label.getId());
    }

    /**
     * Same scheme with prefix 150, e.g. 42 gives 15042. The two prefixes differ in the second
     * digit, so an items id never equals a users id, and both have at least three digits, so
     * neither meets the fixed ids 12 to 16.
     */
    private int getNotificationIdForNewLabelItems(Label label) {
        return Integer.valueOf("150" + label.getId());
    }

    /**
     * Chooses the plural text when more than one user joined or when a notification with this
     * label's users id is still active, so a join arriving while an earlier one is shown gets the
     * plural wording. Otherwise it looks up the single member's name; an IOException is logged and
     * leaves the name empty, and an empty or null name falls back to the generic user text. An
     * empty members list with no active notification reaches members.get(0) and throws.
     */
    private String getMessageForNewLabelUsersNotifications(Label label, List<String> members) {
        String message;
        boolean notificationWithMoreOneUser = members.size() > 1 ||
                displayManager.isNotificationActive(getNotificationIdForNewLabelUsers(label));
        if (notificationWithMoreOneUser) {
            message = localization.getLanguageWithTag("label_notification_new_multiusers_text",
                    label.getLabelType());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        } else {
            message = localization.getLanguageWithTag("label_notification_new_user_text",
                    label.getLabelType());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
            String myUserId = members.get(0);
            String userName = "";
            // The found user's toString() is used as the displayed name.
            try {
                userName = LabelUsersRepository.getInstance()
                        .getUserByUserIdAndLabelId(myUserId, label.getId())
                        .toString();
            } catch (IOException e) {
                Log.error(TAG_LOG, () -> "Cannot get the first/last name of the label member", e);
            }

            userName = StringUtil.isNullOrEmpty(userName) ? localization.getLanguage("label_notification_generic_user_text") : userName;
            message = StringUtil.replaceAll(message, "${USER_NAME}", userName);
        }
        return message;
    }
}
