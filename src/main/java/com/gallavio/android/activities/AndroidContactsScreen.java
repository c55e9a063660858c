package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.gallavio.android.source.pim.contact.ContactSourceSettingsViewAlternate;
import com.gallavio.client.controller.Controller;

/**
 * The contacts entry of the "more" page: the contacts backup settings (switch, status, count),
 * which ask for the contacts permission through this activity.
 */
public class AndroidContactsScreen extends BasicFragmentBackActivity {

    private ContactSourceSettingsViewAlternate settingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Controller.getInstance().getLocalization().getLanguage("type__contacts"));
        settingsView = new ContactSourceSettingsViewAlternate(this);
        // a change of the switch is saved and starts or stops the contacts sync at once
        settingsView.setAutoSave(true);
        setContentView(settingsView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        settingsView.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsView.onDestroyView();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}
