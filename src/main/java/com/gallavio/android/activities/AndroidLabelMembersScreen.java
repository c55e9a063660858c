/*
 * An activity that hosts LabelMembersFragment in the window's content area and hands it the
 * launching intent's extras, such as EXTRA_LABEL_ID, as its arguments. It reports
 * LABEL_MEMBERS_SCREEN_ID to the controller, and the toolbar Up button acts like Back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.gallavio.android.fragments.LabelMembersFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.Screen;

/**
 * View to handle the members screens related to joint labels.
 */
public class AndroidLabelMembersScreen extends ScreenBasicFragmentActivity implements Screen {

    private LabelMembersFragment membersFragment;

    private static final String LABEL_SHOW_MEMBERS_TAG  = LabelMembersFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag reuses one the fragment manager restored after the
        // activity was recreated, so a second copy is not added.
        membersFragment = (LabelMembersFragment) fragmentManager.findFragmentByTag(LABEL_SHOW_MEMBERS_TAG);

        if (membersFragment == null) {
            membersFragment = new LabelMembersFragment();
            membersFragment.setArguments(getIntent().getExtras());
            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, membersFragment, LABEL_SHOW_MEMBERS_TAG)
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back finishes this screen, which can return the result the label screen waits
                // for.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }
}
