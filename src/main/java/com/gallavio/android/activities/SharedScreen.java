package com.gallavio.android.activities;

import android.os.Bundle;

import com.gallavio.android.fragments.SharedFragment;
import com.gallavio.client.controller.Controller;

/**
 * The albums shared with the user and by the user (drawer "shared", and where a joined album
 * lands): hosts SharedFragment, which also completes a pending join.
 */
public class SharedScreen extends BasicFragmentBackActivity {

    private static final String SHARED_FRAGMENT_TAG = SharedFragment.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Controller.getInstance().getLocalization().getLanguage("sidemenu_shared"));
        if (getSupportFragmentManager().findFragmentByTag(SHARED_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SharedFragment.getNewInstance(), SHARED_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_SCREEN_ID;
    }
}
