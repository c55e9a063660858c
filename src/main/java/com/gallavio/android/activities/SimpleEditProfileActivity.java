/*
 * Edit-profile screen that adds a confirm item to the options menu. Choosing confirm asks the
 * personal-info fragment's controller to check and save the fields, passing a callback that
 * finishes this activity; every other menu item is handled by the superclass.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

public class SimpleEditProfileActivity extends AbstractEditProfileActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit_profile, menu);
        // The confirm menu is inflated before the superclass adds its own items, so the confirm
        // item comes first in the menu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menuid_edit_profile_confirm) {
            return super.onOptionsItemSelected(item);
        }

        // Returning true marks the click as handled here; closing the screen depends only on
        // whether the controller runs the finish callback.
        basicPersonalInfoFragment.getController().checkFieldsAndSaveIfValid(() -> finish());

        return true;
    }

    @Override
    protected String getTitleString() {
        return Controller.getInstance().getLocalization().getLanguage("edit_profile_title");
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID;
    }
}
