/*
 * Builds the whole home layout in code, then creates an AndroidMainScreenController, registers it
 * with the global controller and hands it nearly every lifecycle event, back press and activity
 * result. onCreate keeps a strict order: views first (the toolbar must exist for
 * setSupportActionBar), then the controller, then the bottom bar and drawer that read it, then
 * screen init, the intent's widget, invites and the storage permission request. Through the
 * MainScreen methods the controller drives the toolbar title, bottom bar position, drawer and
 * upgrade entry. The one shared slot drawerIdleRunnable holds a task that runs only once the
 * drawer is fully closed and idle.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallavio.android.ActivityResultUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.InvitationToRate;
import com.gallavio.android.activities.view.MenuAccountView;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.engine.ClientActionScreenConverter;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.blog.listpost.MainBlogActivity;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;
import com.jazz.androidsync.R;
import com.roughike.bottombar.BottomBar;

import java.io.File;
import java.util.Vector;

/**
 * The home screen: a bottom bar switches between the widgets (highlights, gallery, files, music,
 * family) shown in the fragment container, and a drawer opens the other screens. The behaviour
 * is in AndroidMainScreenController.
 */
public class AndroidMainScreen extends ScreenBasicFragmentActivity implements MainScreen {

    private static final String TAG_LOG = "AndroidMainScreen";

    // Ids of the drawer entries
    private static final int DRAWER_SHARED = 1;
    /**
     * The my-connections entry uses the R.id.menuid_mainscreen_my_connections resource id instead
     * of one of these numbers, and onDrawerItemSelected tests both kinds of id.
     */
    private static final int DRAWER_BLOG = 2;
    private static final int DRAWER_SECURE_STUFF = 3;
    private static final int DRAWER_FREE_UP_STORAGE = 4;
    private static final int DRAWER_UPGRADE = 5;
    private static final int DRAWER_CONFIGURATION = 6;

    /**
     * The app-wide controller from AppInitializer; it holds the registration of
     * mainScreenController so other code can reach this screen.
     */
    private AndroidController controller;
    /**
     * Created in onCreate after the views; it stays registered with controller until onDestroy,
     * and only while no newer instance has replaced it.
     */
    private AndroidMainScreenController mainScreenController;
    private Localization localization;

    /**
     * The view fields below are all assigned in createContentView, so they are non-null from
     * setContentView on.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private MenuAccountView menuAccountView;
    private BottomBar bottomBar;
    private Toolbar toolbar;
    /**
     * At most one pending task; a second setDrawerIdleRunnable call before the drawer settles
     * replaces the first, which then never runs.
     */
    private Runnable drawerIdleRunnable;
    /**
     * Non-null only between onSupportActionModeStarted and onSupportActionModeFinished.
     */
    private ActionMode actionMode;
    /**
     * Kept so onRequestPermissionsResult can ask the same request whether the storage group was
     * granted.
     */
    private Permissions.Request permissionsRequest;

    /** The storage permission events of the home screen ("main"). */
    private final Permissions.Analytics permissionsAnalytics = new Permissions.Analytics() {
        // Each method names the monitor event for one step of the permission flow, all in the MAIN
        // variant of the event list.
        @Override
        public String allPermissionsGranted() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED.toString();
        }

        @Override
        public String disclaimerShown() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_DISCLAIMER_SHOWN.toString();
        }

        @Override
        public String disclaimerRepliedOk() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK.toString();
        }

        @Override
        public String disclaimerRepliedKo() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_DISCLAIMER_REPLIED_KO.toString();
        }

        @Override
        public String warnNotGrantedShown() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN.toString();
        }

        @Override
        public String warnNotGrantedRepliedOk() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_OK.toString();
        }

        @Override
        public String warnNotGrantedRepliedKo() {
            return MonitorReporterUtils.Event.PERMISSIONS_MAIN_WARN_NOT_GRANTED_REPLIED_KO.toString();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AppInitializer.i(this).getController();
        localization = controller.getLocalization();

        // Must run before setSupportActionBar, because createContentView is what creates toolbar.
        setContentView(createContentView());
        setSupportActionBar(toolbar);

        // Built after the views and before initBottomBar and initDrawer, which both read its
        // items, icons and listeners.
        mainScreenController = new AndroidMainScreenController(this, controller, this,
                CompositionRoot.getNavigationManager());
        controller.setMainScreenController(mainScreenController);

        initBottomBar();
        initDrawer();

        // A saved state means the activity is being recreated, so initScreen(false) is used; a
        // fresh start passes true.
        if (savedInstanceState != null) {
            mainScreenController.initScreen(false);
        } else {
            mainScreenController.initScreen(true);
        }
        // Handled after initScreen so the widget chosen by a notification or client action wins
        // over the default one.
        showWidgetFromIntent(getIntent());
        mainScreenController.handleInvites();
        // Without the storage permission nothing is imported: ask for it, then start the auto import
        // and open the screen a link asked for
        permissionsRequest = Permissions.Request.from(this).with(permissionsAnalytics)
                .ifAlreadyGrantedCall(this::onStoragePermissionGranted);
        permissionsRequest.requestWithDisclaimer(Manifest.permission_group.STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a false result from warnIfNotGranted leads on to the auto import; otherwise nothing
        // starts here.
        if (!permissionsRequest.warnIfNotGranted(Manifest.permission_group.STORAGE)) {
            onStoragePermissionGranted();
        }
    }

    /**
     * Starts the auto import, then opens the screen of a link (GOTO_SCREEN, kept by the splash): a
     * widget of the home screen in place, any other screen on top.
     */
    private void onStoragePermissionGranted() {
        // Auto import starts on every call, including the already-granted path from onCreate.
        AppInitializer.i(this).initAutoImport(this);
        // remove makes the link one-shot: a later call finds null and opens nothing.
        String action = Controller.getGlobalProperties().remove(Controller.GlobalProperty.GOTO_SCREEN);
        if (action != null) {
            Pair<Controller.ScreenID, Bundle> screen = ClientActionScreenConverter.getScreenIdFromAction(action);
            // A home-screen target becomes an Intent carrying the link's extras, so
            // showWidgetFromIntent can read EXTRA_WIDGET_ID from it the same way as from a launch
            // intent.
            if (screen.getLeft() == Controller.ScreenID.HOME_SCREEN_ID) {
                showWidgetFromIntent(new Intent().putExtras(screen.getRight()));
            } else {
                controller.getDisplayManager().showScreen(screen.getLeft(), screen.getRight());
            }
        }
    }

    /**
     * Drawer around a coordinator holding the app bar (toolbar and tab layout), the fragment
     * container and the bottom bar.
     */
    private View createContentView() {
        // The drawer layout is the root; its first child is the main content and the navigation
        // view is added after it as the drawer.
        drawerLayout = new DrawerLayout(this);

        CoordinatorLayout coordinator = new CoordinatorLayout(this);
        AppBarLayout appBar = new AppBarLayout(this);
        appBar.setId(R.id.appbar);
        toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        // The toolbar gets the standard material action bar height.
        appBar.addView(toolbar, new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(android.support.v7.appcompat.R.dimen.abc_action_bar_default_height_material)));
        TabLayout tabLayout = new TabLayout(this);
        tabLayout.setId(R.id.tablayout);
        // The tab layout starts hidden; only its id lets other code find and show it.
        tabLayout.setVisibility(View.GONE);
        appBar.addView(tabLayout, new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        coordinator.addView(appBar, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomBar = new BottomBar(this);
        bottomBar.setId(R.id.bottomBar);
        // The same height sizes the bottom bar and the container's bottom margin, so the fragments
        // end where the bar starts.
        int bottomBarHeight = getResources().getDimensionPixelSize(android.support.design.R.dimen.design_bottom_navigation_height);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.common_fragmentcontainer);
        CoordinatorLayout.LayoutParams containerParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // ScrollingViewBehavior places the container below the app bar inside the coordinator.
        containerParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        containerParams.bottomMargin = bottomBarHeight;
        coordinator.addView(container, containerParams);

        CoordinatorLayout.LayoutParams bottomBarParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight);
        bottomBarParams.gravity = Gravity.BOTTOM;
        coordinator.addView(bottomBar, bottomBarParams);

        drawerLayout.addView(coordinator, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        navigationView = new NavigationView(this);
        menuAccountView = new MenuAccountView(this);
        navigationView.addHeaderView(menuAccountView);
        DrawerLayout.LayoutParams navigationParams = new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // START is the gravity every open/close check in this class uses, so the drawer must sit
        // on that side.
        navigationParams.gravity = GravityCompat.START;
        drawerLayout.addView(navigationView, navigationParams);
        return drawerLayout;
    }

    private void initBottomBar() {
        Vector<MainScreenController.WidgetListItem> items = mainScreenController.getBottomBarItems();
        // Tabs are added in the order getBottomBarItems returns them, so a tab position is the
        // index of its item.
        for (int position = 0; position < items.size(); position++) {
            MainScreenController.WidgetListItem item = items.get(position);
            bottomBar.addTab(item.getName(), mainScreenController.getIconForWidget(item.getWidgetId()));
        }
        bottomBar.setOnTabSelectListener(mainScreenController::onBottomBarItemSelected);
        // A reselect passes no position; the controller acts on its current tab.
        bottomBar.setOnTabReselectListener(position -> mainScreenController.onBottomBarItemReselected());
    }

    private void initDrawer() {
        // Zero string ids: the toggle gets no accessibility descriptions for opening and closing.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The account header is refreshed on every opening, so it shows the latest
                // profile.
                mainScreenController.updateAccountView(menuAccountView, new ProfileHelper(controller));
                mainScreenController.reportSideMenuOpenToMonitor();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Queued work runs only after the drawer has finished closing and is still, so a
                // screen change does not start during the slide.
                if (newState == DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    runDrawerIdleRunnable();
                }
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Puts the toggle icon in step with the drawer's current state.
        toggle.syncState();

        menuAccountView.setMainScreenCtrl(mainScreenController);

        Menu menu = navigationView.getMenu();
        // Entries appear in the order they are added here.
        menu.add(Menu.NONE, DRAWER_SHARED, Menu.NONE, localization.getLanguage("sidemenu_shared"));
        menu.add(Menu.NONE, DRAWER_BLOG, Menu.NONE, localization.getLanguage("sidemenu_blog"));
        menu.add(Menu.NONE, DRAWER_SECURE_STUFF, Menu.NONE, localization.getLanguage("sidemenu_this_device"));
        menu.add(Menu.NONE, DRAWER_FREE_UP_STORAGE, Menu.NONE, localization.getLanguage("sidemenu_free_up_storage"));
        menu.add(Menu.NONE, R.id.menuid_mainscreen_my_connections, Menu.NONE,
                localization.getLanguage("sidemenu_my_connections"));
        // The upgrade entry exists only when subscriptions are enabled and the customization
        // offers the button; otherwise updateSideMenuBannerVisibility finds no item to change.
        if (controller.getConfiguration().getSubscriptionsEnabled()
                && controller.getCustomization().isSubscriptionButtonAvailable()) {
            menu.add(Menu.NONE, DRAWER_UPGRADE, Menu.NONE, localization.getLanguage("sidemenu_upgrade"));
        }
        menu.add(Menu.NONE, DRAWER_CONFIGURATION, Menu.NONE, localization.getLanguage("sidemenu_more"));
        // The listener's return value tells NavigationView whether to mark the item selected.
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == DRAWER_SHARED) {
            mainScreenController.showSharedScreen();
        } else if (id == DRAWER_BLOG) {
            mainScreenController.showBlogScreen(this, MainBlogActivity.class);
        } else if (id == DRAWER_SECURE_STUFF) {
            mainScreenController.showSecureStuffScreen();
        } else if (id == DRAWER_FREE_UP_STORAGE) {
            mainScreenController.showFreeUpStorageScreen();
        } else if (id == R.id.menuid_mainscreen_my_connections) {
            mainScreenController.showMyConnectionsScreen();
        } else if (id == DRAWER_UPGRADE) {
            mainScreenController.showUpgradeScreen();
        } else if (id == DRAWER_CONFIGURATION) {
            mainScreenController.showConfigurationScreen();
        } else {
            return false;
        }
        // Every handled entry also returns false, so no drawer entry is ever left marked as
        // selected.
        return false;
    }

    private void runDrawerIdleRunnable() {
        // The slot is emptied before the run, so a task that queues a new one keeps it and no task
        // runs twice.
        Runnable runnable = drawerIdleRunnable;
        drawerIdleRunnable = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Selects the widget named by the EXTRA_WIDGET_ID extra (from notifications and client
     * actions), if any.
     */
    private void showWidgetFromIntent(Intent intent) {
        Object widgetId = intent.getSerializableExtra(EXTRA_WIDGET_ID);
        // instanceof also rules out a missing extra, which arrives as null.
        if (widgetId instanceof MainScreenController.WidgetId) {
            Log.info(TAG_LOG, "Showing widget " + widgetId);
            mainScreenController.showDetailedSourceScreen((MainScreenController.WidgetId) widgetId);
            // Removing the extra stops the same intent from opening the widget again, since
            // onCreate and onNewIntent both read it.
            intent.removeExtra(EXTRA_WIDGET_ID);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first started the
        // activity.
        setIntent(intent);
        // A relaunch with a new intent registers this instance with the controller again.
        mainScreenController.setMainScreen(this);
        showWidgetFromIntent(intent);
        mainScreenController.handleInvites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainScreenController.onResume(this);
        mainScreenController.updateAccountView(menuAccountView, new ProfileHelper(controller));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mainScreenController.onPause();
    }

    /** The restored tab fragments have their views by now: the tabs come back (after onStart). */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mainScreenController.restoreTabsState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mainScreenController.saveTabsState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainScreenController.onDestroy();
        // A newer instance may already have registered its own controller in its onCreate;
        // clearing it then would cut that screen off.
        if (controller.getMainScreenController() == mainScreenController) {
            controller.setMainScreenController(null);
        }
    }

    /**
     * The folder picked in the save-to screen opened by the tab shown, or the album picked for its selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the label picker handling first, whatever its request code.
        ActivityResultUtils.onLabelPickerResult(requestCode, resultCode, data, this, controller);
        // The save-to screen is started with its ScreenID ordinal as the request code; only an OK
        // result with data carries a folder.
        if (requestCode == Controller.ScreenID.SAVE_TO_SCREEN_ID.ordinal() && resultCode == Activity.RESULT_OK
                && data != null) {
            String path = data.getStringExtra(AndroidSaveToScreen.RESULT_OUTPUT_DIRECTORY);
            // A result without the flag counts as not forced.
            boolean bws = data.getBooleanExtra(AndroidSaveToScreen.PARAM_BWS_FORCED, false);
            SaveToResultReceiver receiver = mainScreenController.getSaveToResultReceiver();
            // With no receiver set by the tab shown, the picked folder is dropped.
            if (path != null && receiver != null) {
                receiver.receiveSaveToResult(new File(path), this, bws);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the controller handle
        // it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            hideDrawer();
        } else {
            mainScreenController.backPressed();
        }
    }

    @Override
    protected void reportSessionToMonitor(Activity activity) {
        // Null until onCreate has created the controller, and then nothing is reported.
        if (mainScreenController != null) {
            mainScreenController.reportSessionToMonitor(activity, mainScreenController.getCurrentTab());
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    /**
     * Ends the action mode (multi selection) of the current widget, if any.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            // finish leads to onSupportActionModeFinished, which clears the field.
            actionMode.finish();
        }
    }

    public void showGalleryAndScrollToItem(long itemId) {
        mainScreenController.showGalleryAndScrollToItem(itemId);
    }

    public AndroidMainScreenController getMainScreenController() {
        return mainScreenController;
    }

    // MainScreen

    @Override
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void reportSessionToMonitor() {
        reportSessionToMonitor(this);
    }

    @Override
    public void showInvitationToRate() {
        new InvitationToRate(this).run();
    }

    @Override
    public int getBottomBarPosition() {
        // The position is the index of the item in getBottomBarItems, as the tabs were added in
        // that order.
        return bottomBar.getCurrentTabPosition();
    }

    @Override
    public void onBottomBarPositionChanged(int position) {
        bottomBar.selectTabAtPosition(position);
    }

    @Override
    public void setDrawerIdleRunnable(Runnable runnable) {
        drawerIdleRunnable = runnable;
        // isDrawerVisible is false only when the drawer is fully hidden; then the task runs at
        // once, while a drawer that is open or sliding makes it wait for the idle state in the
        // toggle.
        if (!drawerLayout.isDrawerVisible(GravityCompat.START)) {
            runDrawerIdleRunnable();
        }
    }

    @Override
    public void updateSideMenuBannerVisibility(boolean isVisible) {
        // Null when the upgrade entry was not added in initDrawer.
        MenuItem upgrade = navigationView.getMenu().findItem(DRAWER_UPGRADE);
        if (upgrade != null) {
            upgrade.setVisible(isVisible);
        }
    }

    @Override
    public void hideDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    // RefreshablePluginViewContainer: the widgets of the home screen stay when they get empty

    @Override
    public void onAllItemsRemovedFromArtist() {
    }

    /**
     * Left empty like onAllItemsRemovedFromArtist: the home screen keeps its widgets when they
     * empty.
     */
    @Override
    public void onAllItemsRemovedFromLabel() {
    }

    @Override
    public com.gallavio.client.controller.Controller.ScreenID getScreenId() {
        return com.gallavio.client.controller.Controller.ScreenID.HOME_SCREEN_ID;
    }
}
