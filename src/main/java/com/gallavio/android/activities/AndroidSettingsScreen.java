package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.settings.AndroidSettingsTab;
import com.gallavio.android.activities.settings.AndroidSyncSettingsTab;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.ui.IntentBuilder;

/**
 * The settings screen: hosts the sync settings tab and saves its changes when the user leaves.
 */
public class AndroidSettingsScreen extends ScreenBasicFragmentActivity {

    /**
     * Id of a setting's layout the screen scrolls to when it opens.
     */
    public static final String EXTRA_SPECIFIC_SETTING_LAYOUT = "EXTRA_SPECIFIC_SETTING_LAYOUT";

    private ScrollView scrollView;
    private AndroidSyncSettingsTab syncSettingsTab;

    public static IntentBuilder getIntentBuilder() {
        return IntentBuilder.getBuilder(AndroidSettingsScreen.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localization localization = AppInitializer.i(this).getLocalization();
        setTitle(localization.getLanguage("menu_settings"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        scrollView = new ScrollView(this);
        syncSettingsTab = new AndroidSyncSettingsTab(this, null);
        scrollView.addView(syncSettingsTab);
        setContentView(scrollView);
        syncSettingsTab.initialize(savedInstanceState == null, this);

        final int settingLayoutId = getIntent().getIntExtra(EXTRA_SPECIFIC_SETTING_LAYOUT, 0);
        if (settingLayoutId != 0) {
            scrollView.post(() -> {
                View setting = syncSettingsTab.findViewById(settingLayoutId);
                if (setting != null) {
                    scrollView.smoothScrollTo(0, setting.getTop());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The watched folders may have changed in the screen opened from here
        syncSettingsTab.updateAutouploadSection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (syncSettingsTab.hasChanges()) {
            syncSettingsTab.saveSettings(new AndroidSettingsTab.SaveSettingsCallback() {
                @Override
                public void saveSettingsResult(boolean result) {
                    AndroidSettingsScreen.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }
}
