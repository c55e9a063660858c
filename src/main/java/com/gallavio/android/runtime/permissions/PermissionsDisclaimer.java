/*
 * Shows the two permission dialogs used by Permissions.Request: a disclaimer listing the requested
 * groups before the system prompt, and a denied-permissions warning that offers the app's settings
 * page. Both dialogs are non-cancelable, built through the platform DialogManager with localized
 * texts, and shown on the activity, which must also be a Screen for the cast to succeed. Each
 * button runs its action and then reports an analytics event when analytics was set.
 */
package com.gallavio.android.runtime.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.adapters.PermissionListAdapter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsDisclaimer {

    private static final String TAG_LOG = "PermissionsDisclaimer";

    /**
     * Covers storage, contacts and SMS only; a group missing from either map, such as PHONE, is
     * left out of the disclaimer list.
     */
    private static final Map<String, Integer> PERMISSION_GROUP_IMAGE = new HashMap<>();

    static {
        PERMISSION_GROUP_IMAGE.put(Manifest.permission_group.STORAGE, R.drawable.permission_popup_storage);
        PERMISSION_GROUP_IMAGE.put(Manifest.permission_group.CONTACTS, R.drawable.permission_popup_contacts);
        PERMISSION_GROUP_IMAGE.put(Manifest.permission_group.SMS, R.drawable.permission_popup_sms);
    }

    /**
     * Tag used to pick the localized name and description of each group.
     */
    private static final Map<String, String> PERMISSION_GROUP_RESOURCES_TAG = new HashMap<>();

    static {
        PERMISSION_GROUP_RESOURCES_TAG.put(Manifest.permission_group.STORAGE, "storage");
        PERMISSION_GROUP_RESOURCES_TAG.put(Manifest.permission_group.CONTACTS, "contacts");
        PERMISSION_GROUP_RESOURCES_TAG.put(Manifest.permission_group.SMS, "sms");
    }

    private final Activity activity;
    private final Localization localization;
    private Permissions.Analytics analytics;

    public static PermissionsDisclaimer from(Activity activity){
        return new PermissionsDisclaimer(activity);
    }

    public PermissionsDisclaimer with(Permissions.Analytics analytics) {
        this.analytics = analytics;
        return this;
    }

    private PermissionsDisclaimer(Activity activity) {
        this.activity = activity;
        // Localization is built from the application context, not the activity.
        this.localization = new AndroidLocalization(activity.getApplicationContext());
    }

    /**
     * The dialog closes only through one of its buttons; each button's event is reported after its
     * runnable has run.
     */
    public void show(String[] permGroups, Runnable onAcceptedRunnable, Runnable onDeclinedRunnable) {
        final String disclaimerTitle = localization.getLanguage("permissions_dialog_title");
        String disclaimerMessage = localization.getLanguage("permissions_dialog_disclaimer");
        String appName = localization.getLanguage("app_name");
        // Replaces every ${APP_NAME} placeholder in the localized text with the localized app
        // name.
        disclaimerMessage = StringUtil.replaceAll(disclaimerMessage, "${APP_NAME}", appName);

        DialogManager dialogManager = PlatformFactory.getDialogManager();
        DialogManager.AlertDialogConfig config = new DialogManager.AlertDialogConfig();
        config.title = disclaimerTitle;
        config.message = disclaimerMessage;
        config.positiveActionText = localization.getLanguage("permissions_dialog_ok");
        config.positiveActionRunnable = () -> {
            onAcceptedRunnable.run();
            if (analytics != null) {
                MonitorReporterUtils.reportEvent(analytics.disclaimerRepliedOk());
            }
        };
        config.negativeActionText = localization.getLanguage("permissions_dialog_no");
        config.negativeActionRunnable = () -> {
            onDeclinedRunnable.run();
            if (analytics != null) {
                MonitorReporterUtils.reportEvent(analytics.disclaimerRepliedKo());
            }
        };
        config.cancelable = false;
        config.customLayoutId = R.layout.custom_permission_dialog_layout;
        // A failure while filling the list is only logged and does not leave this action.
        config.initCustomLayoutAction = (layout)-> {
            try {
                ListView permissionsList = layout.findViewById(R.id.permissions_list);
                List<PermissionListAdapter.PermissionInfo> permissionInfo = getPermissionInfoList(permGroups);
                permissionsList.setAdapter(new PermissionListAdapter(permissionInfo));
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Error setting the permission custom dialog", e);
            }
        };

        dialogManager.showAlertDialog((Screen)activity, config);

        // Reported once the show call returns, not when the user answers.
        if (analytics != null) {
            MonitorReporterUtils.reportEvent(analytics.disclaimerShown());
        }
    }

    /**
     * Unlike show, no title and no custom layout; both answers end with the activity finished,
     * directly or after launching settings.
     */
    public void showDeniedPermissions(){
        DialogManager.AlertDialogConfig config = new DialogManager.AlertDialogConfig();
        config.message = localization.getLanguage("permissions_not_granted");
        config.positiveActionText = localization.getLanguage("permissions_dialog_denied_go_to_settings");
        config.positiveActionRunnable = () -> {
            goToSettings();
            if (analytics != null) {
                MonitorReporterUtils.reportEvent(analytics.warnNotGrantedRepliedOk());
            }
        };
        config.negativeActionText = localization.getLanguage("permissions_dialog_denied_no");
        config.negativeActionRunnable = () -> {
            onNoPermission();
            if (analytics != null) {
                MonitorReporterUtils.reportEvent(analytics.warnNotGrantedRepliedKo());
            }
        };
        config.cancelable = false;
        DialogManager dialogManager = PlatformFactory.getDialogManager();
        dialogManager.showAlertDialog((Screen)activity, config);

        if (analytics != null) {
            MonitorReporterUtils.reportEvent(analytics.warnNotGrantedShown());
        }
    }

    /**
     * Keeps the input order. Example: STORAGE and PHONE yield a single entry, for storage.
     */
    private List<PermissionListAdapter.PermissionInfo> getPermissionInfoList(String[] permGroups) {
        List<PermissionListAdapter.PermissionInfo> permInfoList = new ArrayList<>();
        for(String permGroup : permGroups) {
            if(PERMISSION_GROUP_IMAGE.containsKey(permGroup) && PERMISSION_GROUP_RESOURCES_TAG.containsKey(permGroup)) {
                int image = PERMISSION_GROUP_IMAGE.get(permGroup);
                String permRType = PERMISSION_GROUP_RESOURCES_TAG.get(permGroup);
                String permName = localization.getLanguageWithTag("permission_name", permRType);
                String permDesc = localization.getLanguageWithTag("permission_description", permRType);
                permInfoList.add(new PermissionListAdapter.PermissionInfo(image, permName, permDesc));
            }
        }
        return permInfoList;
    }

    private void goToSettings() {
        // Opens this app's details page in system settings, then finishes the activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void onNoPermission() {
        activity.finish();
    }
}
