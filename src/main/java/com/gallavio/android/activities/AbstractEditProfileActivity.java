/*
 * Base screen for editing a profile. It hosts a profile-picture fragment and a basic-info fragment
 * in a shared layout and leaves only the title to subclasses. The fragments are created and added
 * only on a fresh start. Up navigation is routed to back-press handling.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.gallavio.android.fragments.BasicPersonalInfoFragment;
import com.gallavio.android.fragments.ChooseProfilePictureFragment;
import com.jazz.androidsync.R;

public abstract class AbstractEditProfileActivity extends ScreenBasicFragmentActivity {

    protected BasicPersonalInfoFragment basicPersonalInfoFragment;

    private Fragment profilePictureFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actintroduceyourself);

        // When the activity is recreated from saved state, the fragment manager restores the
        // fragments and neither field is reassigned, so both stay null.
        if (savedInstanceState == null) {

            basicPersonalInfoFragment = new BasicPersonalInfoFragment();
            profilePictureFragment = new ChooseProfilePictureFragment();

            // The two fragments are added in separate transactions, with the picture fragment
            // added first.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_profile_picture, profilePictureFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_profile_info, basicPersonalInfoFragment).commit();
        }

        // getTitleString is called from onCreate, so subclasses must be able to return a title as
        // soon as super.onCreate runs.
        setTitle(getTitleString());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The home id is the up arrow enabled above, and it behaves exactly like pressing back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    protected abstract String getTitleString();

}
