/*
 * Adapts the shared main screen controller to Android, where every widget is a support-library
 * fragment. createFragment builds a fragment from a WidgetId ordinal and getFragmentTag names it.
 * showWidgetPlatform hands both callbacks to FragmentHelper to switch fragments, and each shown
 * fragment is registered with newWidgetCreated. saveTabsState and restoreTabsState carry the open
 * tabs and the current tab across activity recreation as fragment tags in a Bundle. Refresh start
 * and end hooks take and release a WiFi lock through AppInitializer. mainScreen is cast to
 * FragmentActivity, Activity and AndroidMainScreen, so it must be all of these.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSourcePagerView;
import com.gallavio.android.activities.FragmentGenerator;
import com.gallavio.android.activities.FragmentHelper;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.source.pim.PimView;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountStorageController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.SubscriptionHelper;
import com.gallavio.client.monitor.Monitor;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.family.FamilyView;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourcePagerView;
import com.gallavio.client.ui.view.TabbedView;
import com.gallavio.functional.Optional;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.common.INavigationManager;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 *  Android specific concrete implementation of the main screen controller.
 */
public class AndroidMainScreenController extends MainScreenController implements FragmentGenerator {

    private static final String TAG_LOG = AndroidMainScreenController.class.getSimpleName();
    /**
     * Holds the application context, never the activity passed in. It is used for permission
     * checks, the WiFi lock, resources and the notification bar factory.
     */
    protected final Context context;

    /**
     * Bundle keys shared by saveTabsState and restoreTabsState. This one holds the tag of the
     * selected tab, and the next one holds a string array with every open tab's tag.
     */
    private static final String CURRENT_TAB_TAG = "CURRENT_TAB_TAG";
    private static final String CURRENT_TABS_TAG = "CURRENT_TABS_TAG";

    // Delegate handling related operations
    private NotificationBarController notificationBarController;

    public AndroidMainScreenController(Context context,
                                       Controller controller,
                                       AndroidMainScreen mainScreen,
                                       INavigationManager navigationManager) {
        super(controller, mainScreen, PlatformFactory.createNetworkStatus(), navigationManager);
        // Only the application context is kept, so this field holds no activity reference.
        this.context = context.getApplicationContext();
        
    }

    @Override
    protected boolean isStoragePermissionGranted() {
        return Permissions.Check.from(context).isStoragePermissionGranted();
    }

    @Override
    protected void executeRefreshStartTasks() {
        super.executeRefreshStartTasks();
        // The lock is acquired after the superclass start tasks. It is released in
        // executeRefreshEndTasks or releaseWifi.
        AppInitializer.i(context).acquireWiFiLock(context);
    }

    @Override
    protected void executeRefreshEndTasks() {
        super.executeRefreshEndTasks();
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public int getIconForWidget(WidgetId wid) {
        // Widget ids without a case here fall through to the warning icon.
        switch (wid) {
            case GALLERY_WIDGET:
                return R.drawable.gallery;
            case DOCS_WIDGET:
                return R.drawable.docs;
            case MUSIC_WIDGET:
                return R.drawable.music;
            case HIGHLIGHT_WIDGET:
                return R.drawable.tab_bar_highlights;
            case FAMILY_WIDGET:
                return R.drawable.family;
        }
        return R.drawable.circle_warning;
    }

    /**
     * A null bundle writes nothing. Tags come from Fragment.getTag, so a tab without a tag is
     * saved as null, and with no current tab the saved current tag is null.
     */
    public void saveTabsState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "saveTabsState");
        }
        if (outState != null) {
            // Save the current tabs (the one in the drawer navigation)
            Vector tabs = getTabs();
            if(tabs != null) {
                String[] tagsToSave = new String[tabs.size()];
                for (int i = 0; i < tabs.size(); i++) {
                    // Every tab must be a Fragment for this cast.
                    tagsToSave[i] = getFragmentTag((Fragment)tabs.get(i));
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Saving tab tag: " + tagsToSave[i]);
                    }
                }
                outState.putStringArray(CURRENT_TABS_TAG, tagsToSave);
            }

            // Save the current tab
            String tagToSave = getFragmentTag((Fragment)getCurrentTab());
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Saving current tab tag: " + tagToSave);
            }
            outState.putString(CURRENT_TAB_TAG, tagToSave);
        }
    }

    /**
     * Looks fragments up by tag in the activity, so only fragments the activity has already
     * recreated are found. A tag with no fragment, or a fragment that is not a Widget, is skipped
     * when re-registering. Restoring runs in order: re-register the tabs, then select and
     * re-register the current tab, then hide every other tab.
     */
    public void restoreTabsState(Bundle outState) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "restoreTabsState");
        }
        if (outState != null) {
            FragmentActivity screen = (FragmentActivity) mainScreen;

            // Recreate the tabs
            String[] tabTagsToRestore = outState.getStringArray(CURRENT_TABS_TAG);
            if (tabTagsToRestore != null) {
                for (String tagToRestore : tabTagsToRestore) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Restoring tab: " + tagToRestore);
                    }
                    Fragment f = FragmentHelper.findFragment(screen, tagToRestore);
                    if (f instanceof Widget) {
                        newWidgetCreated((Widget) f);
                    }
                }
            }

            // Set the current tab
            String tagToRestore = outState.getString(CURRENT_TAB_TAG);
            if (tagToRestore != null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Restoring current tab: " + tagToRestore);
                }
                Fragment f = FragmentHelper.findFragment(screen, tagToRestore);
                if (f instanceof Widget) {
                    currentTab = (Widget) f;
                    newWidgetCreated(currentTab);
                }
                // Tells the restored current fragment directly that it is visible again.
                f.onHiddenChanged(false);
            }

            // Hide all fragments, except the current one
            Vector<Widget> tabs = getTabs();
            // Hides every registered tab except the current one, so only the selected fragment
            // shows after recreation.
            for (Widget tab : tabs) {
                if(tab != getCurrentTab()){
                    FragmentHelper.hideFragment(screen, (Fragment)tab);
                }
            }
        }
    }

    public void showUpgradeScreen() {
        mainScreen.hideDrawer();
        // The subscription screen is not opened right away; it is handed to mainScreen as the
        // drawer idle runnable, just after the drawer is asked to hide.
        mainScreen.setDrawerIdleRunnable(new Runnable() {
            @Override
            public void run() {
                SubscriptionHelper.getNewInstance().showSubscriptionScreen(Optional.of(mainScreen));
            }
        });
        setChildShown();
    }

    /**
     * The plugin id goes into the fragment arguments under REFRESHABLE_PLUGIN_ID_PARAM, which the
     * framework keeps when it recreates the fragment.
     */
    private Fragment generateSourceFragment(int refreshablePluginId) {
        AndroidSourcePagerView sourcePagerView = new AndroidSourcePagerView();

        // Prepare arguments
        Bundle bundle = new Bundle();
        bundle.putInt(
                "REFRESHABLE_PLUGIN_ID_PARAM",
                refreshablePluginId);
        sourcePagerView.setArguments(bundle);

        return sourcePagerView;
    }

    @Override
    public Fragment createFragment(int index) {
        // index is a WidgetId ordinal, as passed by showWidgetPlatform. A value outside the enum
        // throws ArrayIndexOutOfBoundsException.
        WidgetId wid = WidgetId.values()[index];
        Fragment newFragment = null;
        // Gallery, docs and music share AndroidSourcePagerView and differ only by plugin id. The
        // highlights fragment is configured for flashback labels from the gallery plugin, in a
        // grid whose minimum cell width comes from a dimension resource.
        switch (wid) {
            case GALLERY_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.GALLERY_ID);
                break;
            case DOCS_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.FILES_ID);
                break;
            case FAMILY_WIDGET:
                newFragment = FamilySourcePagerView.getNewInstance();
                break;
            case MUSIC_WIDGET:
                newFragment = generateSourceFragment(RefreshablePluginManager.MUSIC_ID);
                break;
            case HIGHLIGHT_WIDGET:
                newFragment = new HighlightsFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArray("EXTRA_LABELS_VIEW_ORIGINS", new String[]{Labels.Origin.FLASHBACK.toString()});
                bundle.putInt("REFRESHABLE_PLUGIN_ID_PARAM", RefreshablePluginManager.GALLERY_ID);
                bundle.putString("EXTRA_LAYOUT_TYPE", "GRID");
                bundle.putInt("EXTRA_LAYOUT_MIN_CELL_SIZE", context.getResources().getDimensionPixelSize(R.dimen.highlight_card_min_width));
                newFragment.setArguments(bundle);
                break;
        }
        // Every fragment built here is registered with the controller. An id with no case returns
        // null and is only logged.
        if (newFragment != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Created fragment for widget id " + wid.toString());
            }
            // Register the fragment in the main screen controller
            newWidgetCreated((Widget)newFragment);
        } else {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot find an appropriate fragment for widget id " + index);
            }
        }
        return newFragment;
    }

    @Override
    public String getFragmentTag(int id) {
        WidgetId wid = WidgetId.values()[id];
        String tag = null;
        // Tags must stay stable, because saved tags are later looked up again. The three source
        // widgets share one class, so the widget name is appended, giving for example the class
        // name followed by "_GALLERY_WIDGET". Highlights and family each use their plain class
        // name.
        switch (wid) {
            case GALLERY_WIDGET:
            case DOCS_WIDGET:
            case MUSIC_WIDGET:
                tag = AndroidSourcePagerView.class.getCanonicalName() + "_" + wid.toString();
                break;
            case HIGHLIGHT_WIDGET:
                tag = HighlightsFragment.class.getSimpleName();
                break;
            case FAMILY_WIDGET:
                tag = FamilySourcePagerView.class.getSimpleName();
                break;
        }
        return tag;
    }

    /**
     * Returns the tag associated to a fragment.
     *
     * @param fragment the fragment whose tag is requested.
     * @return the tag of the fragment, <code>null</code> if the fragment is <code>null</code>.
     */
    public String getFragmentTag(Fragment fragment) {
        if (fragment != null) {
            return fragment.getTag();
        }
        return null;
    }

    /**
     * Created lazily on first use. onDestroy clears it, so the next call builds a new one.
     */
    public NotificationBarController getNotificationBarController() {
        if (notificationBarController == null) {
            notificationBarController = NotificationBarControllerFactory.getNotificationBarController(context);
        }
        return notificationBarController;
    }

    /**
     * Switch the Activity' widget to display.
     *
     * @param tabId the id of the widget to show
     * @return the newly created Widget
     */
    @Override
    protected Widget showWidgetPlatform(WidgetId tabId) {
        // If the menu account action bar is shown, we should close it.
        AndroidMainScreen androidMainScreen = (AndroidMainScreen) mainScreen;
        // Ends any action mode, such as the account menu bar, before switching.
        androidMainScreen.closeActionMode();

        // Get the current Fragment
        Fragment currentFragment = (Fragment)currentTab;

        // A @param{tablayout} is only showed in the case of a @param{TabbedView},
        // we should reset it in any case
        FragmentActivity fragmentActivity = (FragmentActivity)mainScreen;
        // The app bar is expanded again so the new fragment starts with the full toolbar. Layouts
        // without it are skipped.
        AppBarLayout appBarLayout = (AppBarLayout) fragmentActivity.findViewById(R.id.appbar);
        if (appBarLayout != null)
            appBarLayout.setExpanded(true);

        // Switch to the view corresponding to the selected tab
        Fragment screenFragment = FragmentHelper.switchFragment(this, fragmentActivity, currentFragment, tabId.ordinal(), false);

        // Register the fragment in the main screen controller
        newWidgetCreated((Widget)screenFragment);

        TabLayout tabLayout = (TabLayout) fragmentActivity.findViewById(R.id.tablayout);
        // The tab layout is hidden for views that are not TabbedView; for a TabbedView its
        // visibility is left unchanged here.
        if (!(screenFragment instanceof TabbedView)) {
            tabLayout.setVisibility(View.GONE);
        }

        return (Widget)screenFragment;
    }

    @Override
    protected void closeTab(Widget screen) {
        // Only fragment widgets are removed from the activity; other widgets are ignored.
        if (screen instanceof Fragment) {

            FragmentActivity fragmentActivity = (FragmentActivity)mainScreen;
            FragmentHelper.removeFragment(fragmentActivity, (Fragment)screen);
        }
    }

    @Override
    public void showAccountSettingsScreen() {
        Activity activity = (Activity) mainScreen;
        Intent intent = AndroidAccountSettingsScreen.getIntentBuilder().build(activity);
        // Goes through navigationManager rather than calling startActivity on the activity
        // directly.
        navigationManager.startActivity(activity, intent);
    }

    // Releases the WiFi lock held by the Android application
    @Override
    public void releaseWifi() {
        AppInitializer.i(context).releaseWiFiLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the superclass teardown, so a later getNotificationBarController builds a
        // new one.
        notificationBarController = null;
    }

    @Override
    protected void showLastCrouton() {
        // The notification bar is refreshed before the superclass shows the last crouton.
        getNotificationBarController().refresh();
        super.showLastCrouton();
    }

    public void forceMediaSourcesEnabled(Controller c){
        // Enables every registered media source that is disabled and saves its configuration
        Enumeration<SourcePlugin> sources = c.getRefreshablePluginManager().getRegisteredSources();

        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            RefreshablePluginConfig config = source.getConfig();

            // Sources that are not media, or already enabled, are left alone. Only changed sources
            // are saved, one at a time, through the controller passed in.
            if (source.isMedia() && !config.getEnabled()) {
                config.setEnabled(true);
                c.getConfiguration().save(source);
            }
        }

    }



    /**
     * Does nothing for a null view. A null picture leaves the image unchanged, a picture of 0 or 1
     * bytes clears it, and a longer one is decoded into a bitmap. The unlimited-storage badge is
     * only hidden here, never shown. The name is set only when profileHelper is non-null, although
     * the name comes from the static getVisibleName.
     */
    public void updateAccountView(MenuAccountView menuAccountView, ProfileHelper profileHelper) {
        if (menuAccountView != null) {
            Configuration userConfiguration = controller.getConfiguration();

            byte[] userPicture = userConfiguration.getUserPicture();
            if (userPicture != null) {
                if (userPicture.length > 1) {
                    menuAccountView.setAccountImage(menuAccountView.createProfileBitmapFromByte(userConfiguration.getUserPicture()));
                } else {
                    menuAccountView.setAccountImage(null);
                }
            }

            AccountStorageController accountStorageController = new AccountStorageController();
            if (!accountStorageController.isUnlimited()) {
                menuAccountView.setUnlimitedStorageVisible(false);
            }
            menuAccountView.setStorageText(accountStorageController.getUsedLabel());



            if (profileHelper != null) {
                menuAccountView.setAccountName(ProfileHelper.getVisibleName(userConfiguration));
            }
        }
    }

    /**
     * Opens the Label screen to display the corresponding labels that match
     * the labelId param.
     *
     * @param labelId
     */
    public void showLabelForNotification(long labelId, String notificationType) {
        Log.info(TAG_LOG, () ->"Going to open the label scree for notification: " + "labelId " + labelId +
                " notificationType: " + notificationType);
        // Only the id travels with the notification. The label object is looked up from the
        // controller's labels, and the display manager is reached through
        // Controller.getInstance().
        Label label = controller.getLabels().getLabel(labelId);
        showOMHLabel(notificationType, label);
    }

    private void showOMHLabel(String notificationType, Label label) {
        Controller.getInstance().getDisplayManager().showLabel(label, notificationType);
    }

    /**
     * Runs only when a controller exists and monitoring is enabled and allowed by the user. The
     * reported name depends on the widget type. A source pager uses its report name plus the
     * localized plugin tag, and a PimView uses a fixed localized name plus the raw plugin tag. A
     * FamilyView reports on its own and returns. Anything else uses the activity's class name.
     * activity must implement Screen.
     */
    public void reportSessionToMonitor(Activity activity, Widget widget) {
        if (controller != null && controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            // Rebind the widget on the main activity
            String widgetName = null;
            HashMap<String, String> extras = new HashMap<>();
            Monitor monitor = controller.getMonitor();
            if (widget instanceof SourcePagerView) {
                SourcePagerView refreshablePluginView = (SourcePagerView)widget;
                RefreshablePlugin refreshablePlugin = refreshablePluginView.getRefreshablePlugin();

                widgetName = refreshablePluginView.getReportActivityName();

                extras.put(
                        MonitorReporterUtils.Extra.ITEM.toString(),
                        localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
            } else if (widget instanceof PimView) {
                widgetName = controller.getLocalization().getLanguage("monitor_tag_activity_androidsetupsync");
                PimView refreshablePluginView = (PimView)widget;
                RefreshablePlugin refreshablePlugin = refreshablePluginView.getRefreshablePlugin();

                extras.put(
                        MonitorReporterUtils.Extra.ITEM.toString(),
                        refreshablePlugin.getTag());

            } else if (widget instanceof FamilyView) {
                FamilyView familyView = (FamilyView)widget;
                familyView.reportSessionToMonitor();
                return;
            } else {
                widgetName = MonitorReporterUtils.getActivityName(activity.getClass());
            }
            if (widgetName != null) {
                // Closing current activity and rebinding it to main screen
                monitor.onActivityPaused((Screen) activity);
                monitor.onActivityResumed((Screen) activity, widgetName, extras);
            }
        }
    }
}
