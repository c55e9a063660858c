/*
 * Hosts FamilyInviteFragment full screen and acts as its create callback. The fragment is found by
 * tag after a recreation, or added once, and the activity re-registers itself as listener on
 * create and on every resume. A successful create reports a result if a caller asked for one, then
 * finishes. Permission results are forwarded to the fragment.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

public class AndroidFamilyInviteScreen extends ScreenBasicFragmentActivity implements FamilyInviteFragment.CreateCallback {
    private static final String TAG_LOG = AndroidFamilyInviteScreen.class.getSimpleName();

    /**
     * Starts at RESULT_FIRST_USER, so it cannot clash with the platform's OK and CANCELED codes.
     */
    public static final int RESULT_CREATE_FAMILY_SUCCESS = RESULT_FIRST_USER;

    private static final String INVITE_FRAGMENT_TAG = FamilyInviteFragment.class.getName();

    FamilyInviteFragment inviteFragment;

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }

    private void setActivityAsListener() {
        inviteFragment.setCallbackListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, TAG_LOG + " is created.");
        }

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the FragmentManager restores the fragment under its tag.
        // Looking it up first avoids adding a second copy.
        inviteFragment = (FamilyInviteFragment) fm.findFragmentByTag(INVITE_FRAGMENT_TAG);
        if(inviteFragment == null) {
            inviteFragment = new FamilyInviteFragment();
            fm.beginTransaction()
                    .replace(android.R.id.content, inviteFragment, INVITE_FRAGMENT_TAG)
                    .commit();
        }

        setActivityAsListener();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on each resume makes a restored fragment call back into the current
        // activity instance.
        setActivityAsListener();
    }

    @Override
    public void onCreateSuccess() {
        // If the Activity was called for a result then go back to the previous activity and report it the result
        if (getCallingActivity() != null) {
            setResult(RESULT_CREATE_FAMILY_SUCCESS);
        }

        finish();
    }

    @Override
    public void onCreateFailure(String errorMessage) {
        // Nothing to do here
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request code and the grant results are forwarded. The permission names are not
        // passed to the fragment.
        inviteFragment.onRequestPermissionsResult(requestCode, grantResults);
    }
}
