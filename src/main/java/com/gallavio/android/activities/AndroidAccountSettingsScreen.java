/*
 * Hosts the account settings screen as two swipeable tabs, personal info at page 0 and storage at
 * page 1, and passes user actions to an AccountSettingsScreenController. Fragment fields start as
 * placeholder instances and are replaced in onAttachFragment by the fragments the pager actually
 * attaches, and each attach rebuilds the options menu. The menu depends on the current page: the
 * personal page offers logout and profile items, while the storage page offers empty trash. While
 * the activity is resumed it listens on the bus for profile updates and shows a localized
 * confirmation. Both the back key and the Up button ask the controller to confirm exit when there
 * are unsaved changes.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AccountEditPersonalInfoFragment;
import com.gallavio.client.account.AccountInformationHandler;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AccountSettingsScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.ui.IntentBuilder;
import com.gallavio.ui.accountsettings.AndroidAccountSettingsStorage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;
import com.jazz.androidsync.R;

/**
 * Activity implementation for the account settings screen
 *
 * This class is a wrapper for all those classes that implement user interaction
 * in the account settings.
 */
public class AndroidAccountSettingsScreen extends ScreenBasicFragmentActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, AccountSettingsScreen, BusMessageHandler {

    private static final String TAG_LOG = AndroidAccountSettingsScreen.class.getSimpleName();
    /**
     * Page count returned by getCount; getItem and getPageTitle only handle positions 0 and 1, so
     * changing this value needs matching cases in both switches.
     */
    private final static int TAB_NUMBERS = 2;

    private MenuItem logoutAccount;
    private MenuItem emptyTrashStorage;
    private AndroidAccountSettingsStorage storageFragment;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Written to the saved state under "quota" and read back in onCreate, so the value survives
     * recreation.
     */
    private String lastLabelQuota = null;
    private AccountEditPersonalInfoFragment personalInfoFragment;
    private AccountSettingsScreenController accountSettingsScreenController;
    private AppInitializer appInitializer;
    private Localization localization;
    private DisplayManager displayManager;
    private AccountInformationHandler accountInformationHandler;

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actaccountsettings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Keeps the soft keyboard closed when the screen gains focus, even if a text field on the
        // personal info page takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appInitializer = AppInitializer.i(this);
        localization = appInitializer.getLocalization();
        displayManager = appInitializer.getDisplayManager();

        // Built from the shared controller's configuration rather than from anything on this
        // screen.
        accountInformationHandler = new AccountInformationHandler(appInitializer.getController().getConfiguration());

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are created from the adapter's page titles, so a tab index equals a page position;
        // the TABID extra relies on this.
        tabLayout.setupWithViewPager(mViewPager);
        // Page changes go to onPageSelected, which hides the keyboard and rebuilds the menu.
        mViewPager.setOnPageChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        }

        setTitle(localization.getLanguage("accountsettings_title"));

        // super.onCreate can already attach restored fragments before this line runs, which is why
        // onAttachFragment checks this controller for null.
        accountSettingsScreenController = new AccountSettingsScreenController(appInitializer.getController(), this);

        // Fields not already set by a restored fragment get instances that keep them non-null
        // until the pager attaches its own fragments; onAttachFragment then replaces them with
        // the attached instances.
        if (storageFragment == null) {
            storageFragment = new AndroidAccountSettingsStorage();
        }
        if (personalInfoFragment == null) {
            personalInfoFragment = new AccountEditPersonalInfoFragment();
        }

        // The key is only present when a quota label was saved; otherwise the field stays null.
        if (savedInstanceState != null) {
            lastLabelQuota = savedInstanceState.getString("quota");
        }
    }

    @Override
    protected boolean showCrouton() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so profile updates reach this screen only while
        // it is in the foreground.
        BusService.registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        Bundle extras = getIntent().getExtras();
        // Getting the Intent's extras returns a copy. The tab is selected once and the key is then
        // removed and written back with replaceExtras so later resumes do not reselect it. tabId
        // must be 0 or 1, because getTabAt gives no tab for other indexes.
        if (extras != null && extras.containsKey(AccountSettingsScreenIntentBuilder.TABID_PARAM)) {
            int tabId = extras.getInt(AccountSettingsScreenIntentBuilder.TABID_PARAM);

            TabLayout.Tab tab = tabLayout.getTabAt(tabId);
            tab.select();
            extras.remove(AccountSettingsScreenIntentBuilder.TABID_PARAM);
            getIntent().replaceExtras(extras);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusService.unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The storage fragment triggers initTrash only once the controller exists; a fragment
        // attached during restore, before onCreate finishes, skips that call.
        if (fragment instanceof AndroidAccountSettingsStorage) {
            storageFragment = (AndroidAccountSettingsStorage) fragment;
            if (accountSettingsScreenController != null) {
                accountSettingsScreenController.initTrash();
            }
        } else if (fragment instanceof AccountEditPersonalInfoFragment) {
            personalInfoFragment = (AccountEditPersonalInfoFragment) fragment;
        }
        // Rebuilds the menu because its items depend on which fragment is attached.
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when null, so restoring reads null again and the field keeps its default.
        if (lastLabelQuota != null) {
            outState.putString("quota", lastLabelQuota);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_account, menu);

        this.logoutAccount = menu.findItem(R.id.menu_account_profile_logout);
        this.emptyTrashStorage = menu.findItem(R.id.menu_account_storage_empty_trash);

        // The logout/profile menu needs the personal fragment to be attached and page 0 to be
        // current. For example, on page 1 logout is hidden and empty trash is shown, and the
        // profile menu is not inflated.
        if (personalInfoFragment != null && personalInfoFragment.isAdded() && mViewPager.getCurrentItem() == 0) {
            logoutAccount.setVisible(true);
            emptyTrashStorage.setVisible(false);
            inflater.inflate(R.menu.menu_edit_profile, menu);
        } else {
            logoutAccount.setVisible(false);
            emptyTrashStorage.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions report a localized monitor tag before delegating to the controller.
        switch (item.getItemId()) {
            case R.id.menu_account_profile_logout:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_logout"));
                logout();
                return true;
            case R.id.menu_account_storage_empty_trash:
                displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_empty_trash"));
                emptyTrash();
                return true;
            // The Up button follows the same rule as the back key: it confirms exit when there are
            // changes and goes back otherwise.
            case android.R.id.home:
                if (accountSettingsScreenController.checkForChanges()) {
                    accountSettingsScreenController.promptConfirmExit();
                } else {
                    onBackPressed();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of BACK is handled and consumed, so the default back handling does not
        // also run. The key-down still goes to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (accountSettingsScreenController.checkForChanges()) {
                accountSettingsScreenController.promptConfirmExit();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tabId argument is ignored, which is why onPageSelected can pass null.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        invalidateOptionsMenu();
    }

    public static AccountSettingsScreenIntentBuilder getIntentBuilder() {
        // withTab adds the TABID extra that onResume reads to preselect a page.
        return AccountSettingsScreenIntentBuilder.getBuilder(AndroidAccountSettingsScreen.class);
    }

    public static class AccountSettingsScreenIntentBuilder extends IntentBuilder {

        public static final String TABID_PARAM = "TABID";

        protected AccountSettingsScreenIntentBuilder(Class receiverClass) {
            super(receiverClass);
        }

        public static AccountSettingsScreenIntentBuilder getBuilder(Class activityClass) {
            return new AccountSettingsScreenIntentBuilder(activityClass);
        }

        public AccountSettingsScreenIntentBuilder withTab(int tabId) {
            // Writes into the bundle inherited from IntentBuilder and returns this, so calls can
            // be chained.
            bundle.putInt(TABID_PARAM, tabId);
            return this;
        }
    }

    /**
     * Empty the trash
     */
    public void emptyTrash() {
        accountSettingsScreenController.emptyTrash();
    }

    /**
     * Logout user
     */
    public void logout() {
        accountSettingsScreenController.promptLogout();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    public boolean hasProfileChanges() {
        // Only the personal info page is checked; storage state never counts as an unsaved change.
        if (personalInfoFragment != null && personalInfoFragment.hasUnsavedChanges()) {
            return true;
        } else {
            return false;
        }
    }

    public void performExit() {
        // runOnUiThread runs onBackPressed at once on the UI thread and otherwise posts it there,
        // so this can be called from any thread.
        runOnUiThread(this::onBackPressed);
    }

    public void notifyAccountChange() {
        Intent i = new Intent();
        i.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        // Sends an action-only broadcast with no extras.
        sendBroadcast(i);
    }

    @Override
    public void disconnectCast() {
        Bus.getInstance().sendMessage(new Cast.DisconnectCastMessage());
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new AccountEditPersonalInfoFragment();
                case 1:
                    return new AndroidAccountSettingsStorage();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return localization.getLanguage("personal_info_title_fragment");
                case 1:
                    return localization.getLanguage("storage_title_fragment");
            }
            // Positions other than 0 and 1 get no title.
            return null;
        }

        @Override
        public int getCount() {
            return TAB_NUMBERS;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    } // unused

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    } // unused

    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentItem(position);
        // Reuses the tab-change handling so swiping also hides the keyboard and refreshes the
        // menu.
        onTabChanged(null);
    }

    public void endUpdateUserProfile() {
        Log.debug(TAG_LOG, "_______________-------------------------______________________________");
        String info = localization.getLanguage("accountsettings_update_profile_message");
        // Shows the localized profile-updated text through the controller after a
        // ProfileUpdatedMessage arrives.
        accountSettingsScreenController.displayMessage(info);
    }

    public void endTrashDelete() {
        // Refreshes the storage page after trash deletion, guarded in case no storage fragment is
        // set.
        if (storageFragment != null) {
            storageFragment.update();
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // ProfileUpdatedMessage is the only type registered in onResume and the only one acted on.
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            endUpdateUserProfile();
        }
    }
}
